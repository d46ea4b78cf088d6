/*
 * Finds the kernel network interface that belongs to one specific USB device and returns it only
 * when exactly one usable link exists. awaitLink turns the UsbDevice path into an Identity and
 * repeatedly calls discover against /sys/bus/usb/devices. It stops when a link appears, when the
 * deadline passes, or when the caller stops being current or the thread is interrupted. discover
 * matches sysfs attributes, collects the net entries under the device and its interface
 * directories, and asks a lookup function (NetworkInterface in production) for each name's state.
 * Nothing is written; it only reads sysfs files and interface properties.
 */
package com.evvelin.xcertplay.network

import android.hardware.usb.UsbDevice
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.Inet6Address
import java.net.NetworkInterface
import java.util.Collections

/** Finds the enumerated exact-target kernel CDC-NCM interface without changing it. */
object KernelUsbNetwork {

    /**
     * bus and device are decimal values taken from the device path, while vendor and product are
     * compared against hexadecimal sysfs attributes.
     */
    data class Identity(val bus: Int, val device: Int, val vendor: Int, val product: Int)

    data class Link(
        val interfaceName: String,
        val address: Inet6Address,
        val hostMac: ByteArray,
    )

    /**
     * When no link qualifies, discover reports the failure of the last rejected interface, or
     * INTERFACE_DOWN if every interface is absent or down.
     */
    enum class State {
        TARGET_NOT_FOUND,
        NO_NETWORK_INTERFACE,
        INTERFACE_DOWN,
        NO_MAC,
        NO_IPV6,
        AMBIGUOUS,
        READY,
    }

    data class Discovery(val state: State, val link: Link? = null)

    data class InterfaceState(
        val up: Boolean,
        val hardwareAddress: ByteArray?,
        val addresses: List<Inet6Address>,
    )

    /** Exact current link, or fails with the most actionable non-changing state. */
    fun awaitLink(
        device: UsbDevice,
        timeoutMillis: Long = 8_000L,
        isCurrent: () -> Boolean = { true },
        onDiagnostic: (String) -> Unit = {},
    ): Link {
        // A bounded timeout keeps the loop finite, and the nanosecond deadline below cannot
        // overflow.
        require(timeoutMillis in 1..60_000) { "Kernel NCM wait must be bounded" }
        val identity = identity(device.deviceName, device.vendorId, device.productId)
            ?: throw IOException("Kernel NCM cannot identify the selected USB bus and device")
        val deadline = System.nanoTime() + timeoutMillis * 1_000_000L
        var lastState: State? = null
        // Cancellation ends in InterruptedIOException, which callers can tell apart from the
        // timeout IOException.
        while (isCurrent() && !Thread.currentThread().isInterrupted) {
            val discovery = discover(identity, File("/sys/bus/usb/devices"), lookup = ::interfaceState)
            // A diagnostic is sent only when the state changes, so forty polls that all return
            // TARGET_NOT_FOUND produce one message. A throwing callback is ignored so it cannot
            // abort discovery.
            if (discovery.state != lastState) {
                lastState = discovery.state
                runCatching { onDiagnostic("Kernel NCM state=${discovery.state}") }
            }
            discovery.link?.let { link ->
                if (!isCurrent()) throw InterruptedIOException("Kernel NCM discovery cancelled")
                return link
            }
            val remaining = deadline - System.nanoTime()
            if (remaining <= 0L) {
                throw IOException("Kernel NCM interface unavailable: ${discovery.state}; no network interface was changed")
            }
            try {
                // Each sleep lasts at most 200 ms and at least 1 ms. For example, 50,000,000 ns
                // remaining gives 50 ms, and 500,000 ns would round to 0, so it sleeps 1 ms.
                Thread.sleep(minOf(200L, maxOf(1L, remaining / 1_000_000L)))
            } catch (_: InterruptedException) {
                // The interrupt flag is restored so code further up still sees the interruption.
                Thread.currentThread().interrupt()
                throw InterruptedIOException("Kernel NCM discovery cancelled")
            }
        }
        throw InterruptedIOException("Kernel NCM discovery cancelled")
    }

    /** Parses only the app's own `/dev/bus/usb/<bus>/<device>` device name. */
    internal fun identity(name: String, vendor: Int, product: Int): Identity? {
        // Each part is at most three digits, so /dev/bus/usb/001/005 gives bus 1 and device 5.
        val match = Regex("""^/dev/bus/usb/(\d{1,3})/(\d{1,3})$""").matchEntire(name)
            ?: return null
        val bus = match.groupValues[1].toIntOrNull() ?: return null
        val device = match.groupValues[2].toIntOrNull() ?: return null
        // A zero bus or device number is rejected.
        return Identity(bus, device, vendor, product).takeIf { bus > 0 && device > 0 }
    }

    internal fun discover(
        identity: Identity,
        usbDevicesRoot: File,
        lookup: (String) -> InterfaceState?,
    ): Discovery {
        val usbDevices = children(usbDevicesRoot)
        // number returns null for an entry without these files, so entries that are not devices
        // drop out. For example, idVendor "18d1" is parsed in base 16.
        val devices = usbDevices.filter { directory ->
            number(directory, "busnum", 10) == identity.bus &&
                number(directory, "devnum", 10) == identity.device &&
                number(directory, "idVendor", 16) == identity.vendor &&
                number(directory, "idProduct", 16) == identity.product
        }
        if (devices.isEmpty()) return Discovery(State.TARGET_NOT_FOUND)
        if (devices.size != 1) return Discovery(State.AMBIGUOUS)
        val device = devices.single()
        // The trailing separator keeps the prefix check below from accepting a sibling such as
        // "1-10" when the device is "1-1".
        val deviceRoot = runCatching { device.canonicalPath + File.separator }.getOrNull()
            ?: return Discovery(State.TARGET_NOT_FOUND)
        // The device's own net directory plus those of its interfaces ("<device>:<config>.<n>").
        val networkDirectories = sequence {
            yield(File(device, "net"))
            children(device)
                .filter { it.name.startsWith(device.name + ":") }
                .forEach { yield(File(it, "net")) }
        }
        // A name must be 1 to 15 characters from a limited set, and must resolve inside the
        // device's own directory, so links pointing elsewhere are dropped.
        val names = networkDirectories.flatMap { children(it).asSequence() }
            .filter { directory ->
                directory.name.matches(Regex("""[A-Za-z0-9_.:-]{1,15}""")) &&
                    runCatching { directory.canonicalPath.startsWith(deviceRoot) }.getOrDefault(false)
            }
            .map { it.name }
            .distinct()
            .toList()
        if (names.isEmpty()) return Discovery(State.NO_NETWORK_INTERFACE)

        var state = State.INTERFACE_DOWN
        val links = buildList {
            names.forEach { name ->
                val interfaceState = lookup(name) ?: return@forEach
                if (!interfaceState.up) return@forEach
                val mac = interfaceState.hardwareAddress
                // The address is rejected if it is missing, not six bytes, all zero, or multicast
                // (low bit of the first byte set, as in 0x01).
                if (mac == null || mac.size != 6 || mac.all { it == 0.toByte() } || (mac[0].toInt() and 1) != 0) {
                    state = State.NO_MAC
                    return@forEach
                }
                val address = interfaceState.addresses.firstOrNull {
                    // Only a link-local address with a scope is usable, because without one it
                    // cannot be tied to this interface.
                    it.isLinkLocalAddress && it.scopeId > 0
                }
                if (address == null) {
                    state = State.NO_IPV6
                    return@forEach
                }
                // The copy gives the Link its own array, separate from the one held by the lookup
                // result.
                add(Link(name, address, mac.copyOf()))
            }
        }
        // Two or more usable interfaces under one device count as ambiguous, not as a choice.
        return when (links.size) {
            0 -> Discovery(state)
            1 -> Discovery(State.READY, links.single())
            else -> Discovery(State.AMBIGUOUS)
        }
    }

    /**
     * Any failure, including an unknown name, returns null, and discover then skips the name
     * without changing its state.
     */
    private fun interfaceState(name: String): InterfaceState? = try {
        val network = NetworkInterface.getByName(name) ?: return null
        InterfaceState(
            up = network.isUp,
            hardwareAddress = network.hardwareAddress,
            addresses = Collections.list(network.inetAddresses)
                .filterIsInstance<Inet6Address>()
                .mapNotNull { address ->
                    if (!address.isLinkLocalAddress) {
                        null
                    } else if (address.scopeId > 0) {
                        address
                    } else {
                        runCatching {
                            // A scopeless link-local address is rebuilt with this interface as its
                            // scope, and the address is dropped if that fails.
                            Inet6Address.getByAddress(null, address.address, network)
                        }.getOrNull()
                    }
                },
        )
    } catch (_: Exception) {
        null
    }

    /**
     * A missing or unreadable directory yields an empty list rather than an error.
     */
    private fun children(file: File): List<File> =
        runCatching { file.listFiles()?.toList().orEmpty() }.getOrDefault(emptyList())

    /**
     * The value is trimmed of its trailing newline, and a missing, unreadable or malformed file
     * gives null.
     */
    private fun number(directory: File, name: String, radix: Int): Int? =
        runCatching { File(directory, name).readText().trim().toIntOrNull(radix) }.getOrNull()
}
