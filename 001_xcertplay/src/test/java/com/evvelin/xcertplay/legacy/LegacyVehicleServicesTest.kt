package com.evvelin.xcertplay.legacy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LegacyVehicleServicesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theBridgeShipsAsItsOwnDexAssetOnly() {
        val dex = app.assets.open("ecarx-modern/classes.dex").use { it.readBytes() }
        assertEquals("dex\n", String(dex, 0, 4, Charsets.US_ASCII))
        assertTrue(String(dex, Charsets.ISO_8859_1).contains("Lcom/evvelin/xcertplay/legacy/ecarx/ModernEcarxObjects;"))
        // Never among the app's own classes, where it would shadow the copy loaded over the car's SDK.
        assertThrows(ClassNotFoundException::class.java) {
            Class.forName("com.evvelin.xcertplay.legacy.ecarx.ModernEcarxObjects")
        }
    }
}
