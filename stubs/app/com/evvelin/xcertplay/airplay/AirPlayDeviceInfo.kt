// Stand-in for the CarPlay protocol core's AirPlay device info: the real core learns it from an iPhone, with Apple's authentication material, which cannot be had here; no served package does its work.
package com.evvelin.xcertplay.airplay

/**
 * What the phone reports about itself in an AirPlay session.
 */
class AirPlayDeviceInfo
