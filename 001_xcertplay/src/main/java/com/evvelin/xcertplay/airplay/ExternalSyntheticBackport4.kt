package com.evvelin.xcertplay.airplay
