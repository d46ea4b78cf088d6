package com.evvelin.xcertplay.orchestration

/** Where the MFi authentication material comes from; LOCAL is the app's own. */
enum class MfiTarget {
    LOCAL,
}
