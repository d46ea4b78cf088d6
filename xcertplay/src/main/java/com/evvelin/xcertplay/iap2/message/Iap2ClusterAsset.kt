/*
 * Pairs a cluster asset ID with its version; construction throws IllegalArgumentException on a
 * blank ID or a version outside unsigned 32-bit range.
 */
package com.evvelin.xcertplay.iap2.message

data class Iap2ClusterAsset(val assetId: String, val assetVersion: Long) {
    init {
        require(assetId.isNotBlank()) { "cluster asset ID must not be blank" }
        require(assetVersion in 0L..0xFFFF_FFFFL) { "cluster asset version must fit in u32" }
    }
}
