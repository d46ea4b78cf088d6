/*
 * Whether a CarPlay session runs over the cable or wirelessly.
 */
package com.evvelin.xcertplay.orchestration

enum class CarPlayTransport {
    WIRED,
    WIRELESS,
}
