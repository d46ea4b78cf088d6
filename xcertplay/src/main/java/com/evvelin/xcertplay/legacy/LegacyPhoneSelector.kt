/*
 * Decides which bonded Bluetooth device to use as the phone source, and returns a Selection
 * holding an address, a user-facing explanation and a Reason. scan reads the adapter's bonded
 * devices and gathers connection state from three sources: a reflective per-device check, profile
 * proxy rosters and an injected vendor address set. It turns each device into a Candidate, and
 * choose then merges duplicates and applies a fixed priority order. Every address passes through
 * normalizeAddress, so comparisons only see trimmed, upper-case, colon-separated addresses. A
 * missing adapter, disabled Bluetooth or a denied permission each ends in a WAITING selection
 * rather than an exception.
 */
package com.evvelin.xcertplay.legacy

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.ParcelUuid
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Chooses the iPhone Bluetooth source among the bonded devices. */
object LegacyPhoneSelector {
    /**
     * A bonded device advertising this service UUID counts as a supported phone whatever its name
     * or class.
     */
    private val IAP2_IPHONE_UUID: UUID =
        UUID.fromString("00000000-deca-fade-deca-deafdecacafe")
    /**
     * Accepts only upper-case hex with colons, so input must be upper-cased first, as
     * normalizeAddress does.
     */
    private val ADDRESS_PATTERN =
        Regex("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}")

    /**
     * phoneClass is null when the class is unknown or unreadable, true for the phone class and
     * false for any other known class.
     */
    data class Candidate(
        val address: String,
        val name: String? = null,
        val bonded: Boolean = true,
        val connected: Boolean = false,
        val hasIap2Service: Boolean = false,
        val phoneClass: Boolean? = null
    )

    /**
     * Declaration order differs from the order choose tests them: event, preferred-connected,
     * connected phones, preferred-bonded, then waiting.
     */
    enum class Reason {
        PREFERRED_CONNECTED,
        EVENT_PHONE,
        CONNECTED_PHONE,
        PREFERRED_BONDED,
        AMBIGUOUS,
        WAITING
    }

    /**
     * address and name are null for AMBIGUOUS and WAITING results.
     */
    data class Selection(
        val address: String?,
        val name: String?,
        val explanation: String,
        val reason: Reason
    )

    /**
     * Supplies the vendor handoff's connected-address lookup as the function that the internal
     * overload takes as a parameter.
     */
    fun scan(context: Context, preferredAddress: String?, eventAddress: String? = null): Selection =
        scan(
            context = context,
            preferredAddress = preferredAddress,
            eventAddress = eventAddress,
            vendorConnectedAddresses = LegacyVendorBluetoothHandoff::connectedAddresses
        )

    internal fun scan(
        context: Context,
        preferredAddress: String?,
        eventAddress: String?,
        vendorConnectedAddresses: () -> Set<String>
    ): Selection {
        val appContext = context.applicationContext
        val bluetoothManager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            ?: return waiting("车机未提供可用的蓝牙适配器")
        val adapter = bluetoothManager.adapter ?: return waiting("车机未提供可用的蓝牙适配器")
        /**
         * The enabled check sits inside the try because it and bondedDevices can both throw
         * SecurityException without permission, and both cases return WAITING.
         */
        val bonded = try {
            if (!adapter.isEnabled) {
                return waiting("请打开车机蓝牙并配对 iPhone")
            }
            adapter.bondedDevices.orEmpty().toList()
        } catch (_: SecurityException) {
            return waiting("请允许应用使用蓝牙，再配对 iPhone")
        }
        /**
         * Each value is true, false, or null when the reflective call failed.
         */
        val directConnections = bonded.associateWith { device -> isConnected(device) }
        // Profile rosters are only queried when some device is not directly reported as connected.
        val profileAddresses = if (directConnections.values.any { it != true }) {
            connectedProfileAddresses(
                profiles = supportedProfileIds(),
                request = { profile, listener ->
                    adapter.getProfileProxy(appContext, listener, profile)
                },
                close = { profile, proxy ->
                    adapter.closeProfileProxy(profile, proxy)
                }
            )
        } else {
            emptySet()
        }
        /**
         * With no bonded devices the vendor lookup is skipped, since nothing could match it; an
         * exception or linkage failure from the lookup counts as no addresses.
         */
        val vendorAddresses = if (bonded.isEmpty()) {
            emptySet()
        } else {
            try {
                vendorConnectedAddresses().mapNotNullTo(mutableSetOf(), ::normalizeAddress)
            } catch (_: Exception) {
                emptySet()
            } catch (_: LinkageError) {
                emptySet()
            }
        }

        /**
         * A device is dropped only if its address fails normalization or a read outside the inner
         * guards throws; each optional field falls back to null or empty on its own
         * SecurityException, so one denied read keeps the device.
         */
        val candidates = bonded.mapNotNull { device ->
            try {
                val address = normalizeAddress(device.address) ?: return@mapNotNull null
                val name = try { device.name } catch (_: SecurityException) { null }
                // Major class 0 or 7936 becomes phoneClass null, 512 becomes true and any other
                // value, such as 1024, becomes false.
                val majorClass = try { device.bluetoothClass?.majorDeviceClass } catch (_: SecurityException) { null }
                val uuids = try {
                    device.uuids ?: emptyArray<ParcelUuid>()
                } catch (_: SecurityException) {
                    emptyArray<ParcelUuid>()
                }
                // connected is true when any of the three sources reports the device.
                Candidate(
                    address = address,
                    name = name,
                    bonded = true,
                    connected = directConnections[device] == true ||
                        address in profileAddresses ||
                        address in vendorAddresses,
                    hasIap2Service = uuids.any { it.uuid == IAP2_IPHONE_UUID },
                    phoneClass = majorClass?.takeIf { it != BluetoothClass.Device.Major.MISC && it != BluetoothClass.Device.Major.UNCATEGORIZED }?.let { it == BluetoothClass.Device.Major.PHONE }
                )
            } catch (_: SecurityException) {
                null
            }
        }
        return choose(candidates, preferredAddress, eventAddress)
    }

    /**
     * Returns null when the method is absent, throws, or yields a non-Boolean, and scan then
     * treats the device as not directly connected, which makes it query profile rosters.
     */
    private fun isConnected(device: BluetoothDevice): Boolean? =
        try {
            BluetoothDevice::class.java.getMethod("isConnected")
                .invoke(device) as? Boolean
        } catch (_: ReflectiveOperationException) {
            null
        } catch (_: RuntimeException) {
            null
        }

    /**
     * Resolves optional profile constants by reflection; a missing or unavailable profile is ignored.
     */
    internal fun supportedProfileIds(): List<Int> {
        // HEADSET and A2DP are always queried; the reflected constants are added only when
        // present, non-negative and not already listed.
        val profiles = mutableListOf(BluetoothProfile.HEADSET, BluetoothProfile.A2DP)
        for (name in listOf("HEADSET_CLIENT", "A2DP_SINK")) {
            val value = try {
                BluetoothProfile::class.java.getField(name).getInt(null)
            } catch (_: ReflectiveOperationException) {
                null
            } catch (_: RuntimeException) {
                null
            } catch (_: LinkageError) {
                null
            }
            if (value != null && value >= 0 && value !in profiles) profiles += value
        }
        return profiles
    }

    /**
     * Ask every supported Bluetooth profile for its connected devices, bounded by one shared
     * deadline. A rejected request or a proxy without a usable roster cannot stall the scan.
     */
    internal fun connectedProfileAddresses(
        profiles: List<Int>,
        request: (Int, BluetoothProfile.ServiceListener) -> Boolean,
        close: (Int, BluetoothProfile) -> Unit,
        timeoutMillis: Long = 500L
    ): Set<String> {
        // A zero or negative timeout throws IllegalArgumentException.
        require(timeoutMillis > 0L)
        // Duplicates are removed so the latch count equals the number of listeners created.
        val requestedProfiles = profiles.distinct()
        // One count per profile, released by signal whether the proxy connected, disconnected or
        // the request was refused.
        val signals = CountDownLatch(requestedProfiles.size)
        val signalsMonitor = Any()
        val addresses = linkedSetOf<String>()
        // Guarded by signalsMonitor; once cleared after the wait, late callbacks neither read
        // rosters nor add addresses, so the returned set is final.
        var receiving = true
        val started = System.nanoTime()

        // The per-profile flag makes each profile release the latch at most once, even if both
        // callbacks fire.
        fun signal(done: AtomicBoolean) {
            if (done.compareAndSet(false, true)) {
                signals.countDown()
            }
        }

        for (profile in requestedProfiles) {
            val done = AtomicBoolean(false)
            val listener = object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                    try {
                        // Checked before reading connectedDevices so callbacks arriving after the
                        // deadline skip the roster read.
                        val active = synchronized(signalsMonitor) { receiving }
                        if (!active) return
                        val received = proxy.connectedDevices
                            .orEmpty()
                            .mapNotNull { device -> normalizeAddress(device.address) }
                        // Checked again because the deadline may pass while the roster is being
                        // read.
                        synchronized(signalsMonitor) {
                            if (receiving) addresses += received
                        }
                    } catch (_: RuntimeException) {
                        // A malformed profile result contributes nothing.
                    } catch (_: LinkageError) {
                    } finally {
                        // The proxy is closed on every path, including failed reads, before the
                        // latch is released.
                        try {
                            close(profile, proxy)
                        } catch (_: RuntimeException) {
                        } catch (_: LinkageError) {
                        }
                        signal(done)
                    }
                }

                override fun onServiceDisconnected(profile: Int) {
                    signal(done)
                }
            }
            val accepted = try {
                request(profile, listener)
            } catch (_: RuntimeException) {
                false
            } catch (_: LinkageError) {
                false
            }
            // A refused or throwing request releases its count at once, so it does not use up
            // waiting time.
            if (!accepted) signal(done)
        }
        try {
            // The deadline counts from before the requests: with 500 ms and requests taking 120
            // ms, 380 ms remain; if the requests used it all, there is no wait.
            val remaining = TimeUnit.MILLISECONDS.toNanos(timeoutMillis) - (System.nanoTime() - started)
            if (remaining > 0L) {
                signals.await(remaining, TimeUnit.NANOSECONDS)
            }
        } catch (_: InterruptedException) {
            // Restores the interrupt flag and returns whatever was collected so far.
            Thread.currentThread().interrupt()
        }
        synchronized(signalsMonitor) {
            receiving = false
            return addresses.toSet()
        }
    }

    fun choose(
        candidates: List<Candidate>,
        preferredAddress: String? = null,
        eventAddress: String? = null
    ): Selection {
        // Unbonded entries and invalid addresses are discarded, and addresses are normalized so
        // case or whitespace variants group together.
        val bondedCandidates = candidates.mapNotNull { candidate ->
            if (!candidate.bonded) return@mapNotNull null
            val address = normalizeAddress(candidate.address) ?: return@mapNotNull null
            candidate.copy(address = address)
        }
        // Entries sharing an address are merged into one candidate.
        val uniqueCandidates = bondedCandidates.groupBy(Candidate::address)
            .values
            .map { group ->
                val first = group.first()
                // The merged name is the first non-blank one; connected and hasIap2Service are
                // ORed; phoneClass is true if any entry is true, false only if all are false,
                // otherwise null, so [null, false] gives null.
                first.copy(
                    name = group.firstNotNullOfOrNull { it.name?.takeIf { name -> name.isNotBlank() } },
                    connected = group.any { it.connected },
                    hasIap2Service = group.any { it.hasIap2Service },
                    phoneClass = when {
                        group.any { it.phoneClass == true } -> true
                        group.all { it.phoneClass == false } -> false
                        else -> null
                    }
                )
            }
            .sortedBy { it.address }
        // Sorting by address makes the AMBIGUOUS and single-match results independent of adapter
        // order; a null or malformed preferred or event address matches nothing.
        val preferred = uniqueCandidates.find { it.address == normalizeAddress(preferredAddress) }
        val event = uniqueCandidates.find { it.address == normalizeAddress(eventAddress) }
        // The event device wins even when not connected, provided it looks like a supported phone
        // or is the preferred device.
        if (event != null && (isSupportedPhone(event) || event == preferred)) {
            return selected(
                event,
                Reason.EVENT_PHONE,
                "已找到刚配对或刚连接的 iPhone"
            )
        }
        // A connected preferred device is chosen even if it does not look like a supported phone.
        if (preferred != null && preferred.connected) {
            return selected(preferred, Reason.PREFERRED_CONNECTED, "已找到上次选择且当前连接的手机")
        }
        // Two or more connected supported phones give AMBIGUOUS with no address, rather than
        // picking one.
        val safeConnected = uniqueCandidates.filter { it.connected && isSupportedPhone(it) }
        return when {
            safeConnected.size > 1 -> Selection(
                address = null,
                name = null,
                explanation = "有多台 iPhone 已连接，请明确选择要使用的手机",
                reason = Reason.AMBIGUOUS
            )
            safeConnected.size == 1 -> selected(
                safeConnected.single(),
                Reason.CONNECTED_PHONE,
                "已找到当前连接的 iPhone"
            )
            // A disconnected preferred device is still returned with its address, so the caller
            // keeps waiting for that device.
            preferred != null -> selected(preferred, Reason.PREFERRED_BONDED, "等待上次选择的手机重新连接")
            else -> waiting(
                if (uniqueCandidates.any { isSupportedPhone(it) })
                    "请连接已配对的 iPhone 蓝牙"
                else
                    "请先在车机蓝牙设置中配对 iPhone"
            )
        }
    }

    /**
     * The service UUID alone is enough; otherwise the name must contain the fixed substring and
     * the class must not be known as non-phone, so a null class passes but false fails.
     */
    private fun isSupportedPhone(candidate: Candidate): Boolean =
        candidate.hasIap2Service ||
            (candidate.phoneClass != false && candidate.name?.contains("iPhone", ignoreCase = true) == true)

    private fun selected(candidate: Candidate, reason: Reason, explanation: String) =
        Selection(address = candidate.address, name = candidate.name, explanation = explanation, reason = reason)

    private fun waiting(explanation: String) = Selection(
        address = null,
        name = null,
        explanation = explanation,
        reason = Reason.WAITING
    )

    private fun normalizeAddress(value: String?): String? {
        // Locale.US keeps upper-casing independent of the device locale; " aa:bb:cc:dd:ee:ff "
        // becomes "AA:BB:CC:DD:EE:FF", while "AABBCCDDEEFF" returns null.
        val normalized = value?.trim()?.uppercase(Locale.US) ?: return null
        return normalized.takeIf(ADDRESS_PATTERN::matches)
    }
}
