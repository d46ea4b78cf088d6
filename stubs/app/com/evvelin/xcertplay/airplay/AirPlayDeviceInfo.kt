// Stand-in for the CarPlay protocol core's AirPlay device info (PLAN.md point 1): the core needs an iPhone and Apple's authentication material. No served package does it.
package com.evvelin.xcertplay.airplay

/**
 * What the phone reports about itself in an AirPlay session.
 */
class AirPlayDeviceInfo
