package com.evvelin.xcertplay.transport

/**
 * Electric-vehicle-charging connector types, each with the wire values that
 * identify it.
 */
enum class EvChargingConnectors(internal vararg val wireValues: Int) {
    /**
     * Each wire value belongs to one connector; value 3 matches none.
     */
    CCS2_TYPE2(1, 4),
    GB_T(5, 6),
    CCS1_J1772(0, 2),
    ;
}
