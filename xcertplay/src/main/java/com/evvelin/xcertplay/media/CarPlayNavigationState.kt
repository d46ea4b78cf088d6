/*
 * Builds navigation state from frames. Route-update messages set route state, road, arrival,
 * remaining time and distance, and the active maneuver index. Maneuver messages fill a per-index
 * table. current() merges them into a CarPlayNavigation and falls back to a routeState-only
 * snapshot unless the route is active, displayable, recent and has a known maneuver. clear()
 * resets everything.
 */
package com.evvelin.xcertplay.media

import com.evvelin.xcertplay.iap2.body.Iap2BodyReader
import com.evvelin.xcertplay.iap2.wire.Iap2Frame

/**
 * nanoTime is the clock for staleness checks; only differences between its readings are compared.
 */
class CarPlayNavigationState(
    private val nanoTime: () -> Long,
) {
    private data class Maneuver(
        val appleType: Int,
        val drivingSide: Int,
        val afterRoad: String,
    )

    /**
     * Entries persist until clear(), so a later route update can select a maneuver received
     * earlier.
     */
    private val maneuvers = mutableMapOf<Int, Maneuver>()
    private var routeState: Int? = null
    private var routeActive = false
    private var activeIndex: Int? = null
    private var distanceMeters: Int? = null
    private var currentRoad = ""
    private var arrivalEpochSeconds: Long? = null
    private var remainingSeconds: Long? = null
    private var remainingMeters: Long? = null
    /**
     * Set by the first empty active-index list and reset by a non-empty one.
     */
    private var emptyListSinceNs: Long? = null
    private var lastRouteUpdateNs: Long? = null

    fun accept(frame: Iap2Frame) {
        val body = Iap2BodyReader.of(frame)
        // Frames with any other messageId are ignored.
        when (frame.messageId) {
            MESSAGE_UPDATE -> acceptRoute(body)
            MESSAGE_MANEUVER -> acceptManeuver(body)
        }
    }

    fun clear() {
        maneuvers.clear()
        routeState = null
        routeActive = false
        activeIndex = null
        distanceMeters = null
        currentRoad = ""
        arrivalEpochSeconds = null
        remainingSeconds = null
        remainingMeters = null
        emptyListSinceNs = null
        lastRouteUpdateNs = null
    }

    fun current(): CarPlayNavigation {
        // A null routeState skips the displayable check, so an index list alone can make guidance
        // visible.
        if (!routeActive || (routeState != null && routeState !in DISPLAYABLE_ROUTE_STATES)) {
            return CarPlayNavigation(routeState = routeState)
        }
        val updatedAt = lastRouteUpdateNs ?: return CarPlayNavigation(routeState = routeState)
        val now = nanoTime()
        // Example: last update at 0 ns, read at 30_000_000_000 ns, so the route is treated as
        // stale.
        if (now - updatedAt >= STALE_ROUTE_NS) return CarPlayNavigation(routeState = routeState)
        // Example: empty list at 1 s, still shown at 3.9 s, hidden from 4 s.
        if (emptyListSinceNs?.let { now - it >= EMPTY_LIST_HIDE_NS } == true) {
            return CarPlayNavigation(routeState = routeState)
        }
        // A null activeIndex, or an index with no maneuver data, gives the bare snapshot.
        val maneuver = maneuvers[activeIndex] ?: return CarPlayNavigation(routeState = routeState)
        val after = maneuver.afterRoad
        val road = after.ifEmpty { currentRoad }
        return CarPlayNavigation(
            routeState = routeState,
            active = true,
            maneuverIndex = activeIndex,
            appleType = maneuver.appleType,
            drivingSide = maneuver.drivingSide,
            currentRoad = currentRoad,
            afterRoad = after,
            road = road,
            distanceMeters = distanceMeters,
            remainingMeters = remainingMeters,
            remainingSeconds = remainingSeconds,
            arrivalEpochSeconds = arrivalEpochSeconds,
        )
    }

    private fun acceptRoute(body: Iap2BodyReader) {
        val state = body.optionalU8(PARAM_ROUTE_STATE)
        val road = body.optionalString(PARAM_CURRENT_ROAD)?.trim()
        val arrival = body.optionalU64(PARAM_ARRIVAL)
        val remaining = body.optionalU64(PARAM_REMAINING_SECONDS)
        val remainingDistance = body.optionalU32(PARAM_REMAINING_METERS)
        val distance = body.optionalU32(PARAM_ACTIVE_DISTANCE_METERS)
        val indexes = body.optionalU16List(PARAM_ACTIVE_MANEUVER_INDEXES)
        // A message with none of these parameters does not refresh lastRouteUpdateNs.
        if (
            state == null &&
            road == null &&
            arrival == null &&
            remaining == null &&
            remainingDistance == null &&
            distance == null &&
            indexes == null
        ) {
            return
        }
        // These states wipe all data and keep only the state, so current() then returns routeState
        // alone.
        if (state == ROUTE_NO_ROUTE || state == ROUTE_POSSIBLE_DURATION_CHANGE) {
            clear()
            routeState = state
            return
        }
        val now = nanoTime()
        lastRouteUpdateNs = now
        if (state != null) routeState = state
        road?.let { currentRoad = it }
        // An arrival of 0 stores null and erases any earlier arrival.
        arrival?.let { arrivalEpochSeconds = it.takeIf { seconds -> seconds > 0L } }
        // A value that reads as a negative Long becomes null.
        remaining?.let { remainingSeconds = it.takeIf { seconds -> seconds >= 0L } }
        remainingDistance?.let { remainingMeters = it }
        if (indexes != null) {
            if (indexes.isEmpty()) {
                // 空列表表示没有活动机动点；持续超过 EMPTY_LIST_HIDE_NS 后才隐藏诱导。
                if (emptyListSinceNs == null) {
                    emptyListSinceNs = now
                }
                return
            }
            emptyListSinceNs = null
            // Only the first listed index is used.
            activeIndex = indexes.first()
            routeActive = true
        }
        if (state != null) {
            routeActive = true
        }
        // Example: 3_000_000_000 is clamped to 2_147_483_647.
        distance?.let { distanceMeters = it.coerceAtMost(Int.MAX_VALUE.toLong()).toInt() }
    }

    private fun acceptManeuver(body: Iap2BodyReader) {
        // A maneuver without an index is dropped.
        val index = body.optionalU16(PARAM_MANEUVER_INDEX) ?: return
        val type = body.optionalU8(PARAM_MANEUVER_TYPE)
        val after = body.optionalString(PARAM_AFTER_ROAD)?.trim()
        val drivingSide = body.optionalU8(PARAM_DRIVING_SIDE)
        val existing = maneuvers[index]
        // Missing fields keep earlier values. A missing type with no earlier entry returns before
        // storing.
        maneuvers[index] = Maneuver(
            appleType = type ?: existing?.appleType ?: return,
            drivingSide = drivingSide ?: existing?.drivingSide ?: DRIVING_SIDE_DEFAULT,
            afterRoad = after ?: existing?.afterRoad.orEmpty(),
        )
    }

    /**
     * Parameter ids are per message, so 1 and 3 mean different fields in the two message types.
     */
    private companion object {
        const val MESSAGE_MANEUVER = 0x5202
        const val MESSAGE_UPDATE = 0x5201
        const val PARAM_ROUTE_STATE = 1
        const val PARAM_MANEUVER_INDEX = 1
        const val PARAM_MANEUVER_TYPE = 3
        const val PARAM_AFTER_ROAD = 4
        const val PARAM_ARRIVAL = 5
        const val PARAM_REMAINING_SECONDS = 6
        const val PARAM_REMAINING_METERS = 7
        const val PARAM_ACTIVE_DISTANCE_METERS = 10
        const val PARAM_CURRENT_ROAD = 3
        const val PARAM_DRIVING_SIDE = 8
        const val PARAM_ACTIVE_MANEUVER_INDEXES = 13
        const val ROUTE_NO_ROUTE = 0
        const val ROUTE_POSSIBLE_DURATION_CHANGE = 2
        const val STALE_ROUTE_NS = 30_000_000_000L
        const val EMPTY_LIST_HIDE_NS = 3_000_000_000L
        const val DRIVING_SIDE_DEFAULT = 0

        /**
         * A non-null routeState outside this set hides guidance in current().
         */
        val DISPLAYABLE_ROUTE_STATES = setOf(
            1,
            5,
            6,
        )
    }
}
