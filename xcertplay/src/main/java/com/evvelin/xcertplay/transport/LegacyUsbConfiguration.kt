/*
 * Parses raw USB descriptor bytes into configurations, interfaces and endpoints, then picks a
 * configuration offering both a USBMUX function and CDC NCM networking. `parse` is the single
 * entry for the byte walk; `find` and `ncm` filter its output, and `ncm` also requires the bytes
 * to start with a device descriptor. `NcmLayout` gathers the NCM control and data interfaces plus
 * fields read from the control interface's class-specific descriptors. `materialize` turns a
 * parsed `Interface` into a framework `UsbInterface` through reflection. `select` sets the active
 * configuration with an ioctl, and both `select` and callers use `activeId` to read the
 * configuration back from the device.
 */
package com.evvelin.xcertplay.transport

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.os.Build
import android.os.Parcelable
import java.io.FileDescriptor
import java.lang.reflect.InvocationTargetException

/** Pre-Lollipop USB descriptors and explicit configuration control. */
internal object LegacyUsbConfiguration {
    /**
     * Passed unchanged as the request code of the ioctl in `select`.
     */
    private const val USBDEVFS_SETCONFIGURATION = 0x80045505.toInt()

    /**
     * Fields copied from a 7-byte endpoint descriptor: address at byte 2, attributes at byte 3,
     * little-endian max packet size at bytes 4–5, interval at byte 6.
     */
    data class Endpoint(
        val address: Int,
        val attributes: Int,
        val maxPacketSize: Int,
        val interval: Int,
    )

    /**
     * One interface descriptor, or one alternate setting of it. Endpoints and class-specific
     * descriptors are appended by `parse` as they follow it in the byte stream.
     */
    data class Interface(
        val id: Int,
        val alternate: Int,
        val deviceClass: Int,
        val subclass: Int,
        val protocol: Int,
        val endpoints: List<Endpoint>,
        val classDescriptors: List<ByteArray> = emptyList(),
    ) {
        val isUsbMux: Boolean
            get() = deviceClass == UsbConstants.USB_CLASS_VENDOR_SPEC && subclass == 0xfe && protocol == 0x02
        val isNcm: Boolean
            get() = deviceClass == UsbConstants.USB_CLASS_COMM && subclass == 0x0d
        val isAppleEthernet: Boolean
            get() = deviceClass == UsbConstants.USB_CLASS_VENDOR_SPEC && subclass == 0xfd && protocol == 0x01
        // True only when there is at least one bulk OUT endpoint (direction bit clear) and at
        // least one bulk IN endpoint (direction bit set). The count and order of endpoints do not
        // matter.
        val hasBulkPair: Boolean
            get() = endpoints.any { it.attributes and UsbConstants.USB_ENDPOINT_XFERTYPE_MASK == UsbConstants.USB_ENDPOINT_XFER_BULK && it.address and UsbConstants.USB_ENDPOINT_DIR_MASK == 0 } &&
                endpoints.any { it.attributes and UsbConstants.USB_ENDPOINT_XFERTYPE_MASK == UsbConstants.USB_ENDPOINT_XFER_BULK && it.address and UsbConstants.USB_ENDPOINT_DIR_MASK != 0 }
    }

    data class Configuration(
        val id: Int,
        val interfaces: List<Interface>,
    ) {
        /**
         * Returns the first USBMUX interface that can carry traffic in both directions, or null if
         * there is none.
         */
        val usbMux: Interface? get() = interfaces.firstOrNull { it.isUsbMux && it.hasBulkPair }
        /**
         * The NCM interface and the bulk data interface are checked separately, so this does not
         * prove they are linked. `ncm` checks that link through the Union descriptor.
         */
        val hasNcm: Boolean
            get() = interfaces.any { it.isNcm } && interfaces.any { it.deviceClass == UsbConstants.USB_CLASS_CDC_DATA && it.hasBulkPair }
    }

    /**
     * Walks the descriptors as length/type records. Non-configuration records at top level, such
     * as a leading device descriptor, are skipped. Each configuration's children are read only
     * within its wTotalLength span.
     */
    fun parse(raw: ByteArray): List<Configuration> {
        val result = mutableListOf<Configuration>()
        var offset = 0
        // Two bytes are needed to read a record's length and type. A single trailing byte ends the
        // walk.
        while (offset + 2 <= raw.size) {
            val length = raw.u8(offset)
            val type = raw.u8(offset + 1)
            // A length below 2 would never advance the offset, so it stops parsing just like an
            // overrun would. Configurations already collected are still returned.
            if (length < 2 || offset + length > raw.size) break
            if (type != 0x02) {
                offset += length
                continue
            }
            // A configuration descriptor needs 9 bytes so that wTotalLength (bytes 2–3) and the
            // configuration value (byte 5) can be read.
            if (length < 9) break
            val totalLength = raw.u16(offset + 2)
            // The span must at least cover the descriptor itself and must fit in the buffer.
            // Example: a 9-byte header with total 32 gives end = 32.
            if (totalLength < length || offset + totalLength > raw.size) break
            val end = offset + totalLength
            val interfaces = mutableListOf<Interface>()
            var cursor = offset + length
            var valid = true
            while (cursor + 2 <= end) {
                val childLength = raw.u8(cursor)
                val childType = raw.u8(cursor + 1)
                if (childLength < 2 || cursor + childLength > end) {
                    valid = false
                    break
                }
                when {
                    // Interface descriptor: number at byte 2, alternate at byte 3, class, subclass
                    // and protocol at bytes 5–7. The endpoint count at byte 4 is not used;
                    // endpoints are collected as they appear.
                    childType == 0x04 -> {
                        if (childLength < 9) {
                            valid = false
                            break
                        }
                        interfaces += Interface(
                            id = raw.u8(cursor + 2),
                            alternate = raw.u8(cursor + 3),
                            deviceClass = raw.u8(cursor + 5),
                            subclass = raw.u8(cursor + 6),
                            protocol = raw.u8(cursor + 7),
                            endpoints = emptyList(),
                        )
                    }
                    // Endpoints that appear before any interface fall through the `when` and are
                    // skipped without error.
                    childType == 0x05 && interfaces.isNotEmpty() -> {
                        if (childLength < 7) {
                            valid = false
                            break
                        }
                        val current = interfaces.last()
                        interfaces[interfaces.lastIndex] = current.copy(
                            endpoints = current.endpoints + Endpoint(
                                address = raw.u8(cursor + 2),
                                attributes = raw.u8(cursor + 3),
                                maxPacketSize = raw.u16(cursor + 4),
                                interval = raw.u8(cursor + 6),
                            ),
                        )
                    }
                    // Class-specific descriptors attach to the most recent interface.
                    childType == 0x24 && interfaces.isNotEmpty() -> {
                        val current = interfaces.last()
                        interfaces[interfaces.lastIndex] = current.copy(
                            classDescriptors = current.classDescriptors +
                                raw.copyOfRange(cursor, cursor + childLength),
                        )
                    }
                }
                cursor += childLength
            }
            // Children must tile the span exactly. Example: header 9 + interface 9 + two endpoints
            // 7 each = 32 = end. A bad child or leftover bytes drops only this configuration, and
            // parsing resumes at `end`.
            if (valid && cursor == end) {
                result += Configuration(raw.u8(offset + 5), interfaces)
            }
            offset = end
        }
        return result
    }

    /**
     * Among configurations with a USBMUX bulk pair and NCM, returns the first that also has an
     * Apple Ethernet interface. Otherwise it returns the first match, or null when nothing
     * matches.
     */
    fun find(raw: ByteArray): Configuration? {
        val configurations = parse(raw).filter { it.usbMux != null && it.hasNcm }
        return configurations.firstOrNull { configuration ->
            configuration.interfaces.any { it.isAppleEthernet }
        } ?: configurations.firstOrNull()
    }

    fun ncm(raw: ByteArray, configurationId: Int): NcmLayout {
        // Needs an 18-byte device descriptor of type 1 at offset 0, with 0x05ac in the vendor
        // field at bytes 8–9.
        if (raw.size < 18 || raw.u8(0) != 18 || raw.u8(1) != 1 || raw.u16(8) != 0x05ac) {
            throw IphoneUsbException.Protocol("Legacy NCM requires an Apple USB device descriptor")
        }
        // `singleOrNull` also fails when two parsed configurations share the same id.
        val configuration = parse(raw).singleOrNull { it.id == configurationId && it.usbMux != null }
            ?: throw IphoneUsbException.Protocol("Active iPhone USB configuration has no unique USBMUX function")

        // Among NCM interfaces at alternate 0, prefers the one with an interrupt IN endpoint. If
        // that choice is not unique, it falls back to the only alternate-0 NCM interface, and
        // fails if there are several.
        val control = configuration.interfaces
            .filter { it.isNcm && it.alternate == 0 }
            .let { notification -> notification.filter { iface -> iface.endpoints.any { it.attributes and UsbConstants.USB_ENDPOINT_XFERTYPE_MASK == UsbConstants.USB_ENDPOINT_XFER_INT && it.address and UsbConstants.USB_ENDPOINT_DIR_MASK != 0 } }.singleOrNull() ?: notification.singleOrNull() }
            ?: throw IphoneUsbException.Protocol("Active iPhone USB configuration has no unique NCM control interface")
        // A CDC Union descriptor has subtype 0x06 at byte 2, the control interface number at byte
        // 3, and subordinate interface numbers from byte 4 onward.
        val union = control.classDescriptors.singleOrNull { it.size >= 5 && it.u8(2) == 0x06 }
            ?: throw IphoneUsbException.Protocol("NCM control interface has no unique CDC Union descriptor")
        if (union.u8(3) != control.id) throw IphoneUsbException.Protocol("NCM union does not name its control interface")

        // Example: Union bytes 05 24 06 00 01 yield control 0 and data ids {1}.
        val dataIds = union.drop(4).map { it.toInt() and 0xff }.toSet()
        val candidates = configuration.interfaces.filter {
            it.deviceClass == UsbConstants.USB_CLASS_CDC_DATA && it.hasBulkPair && it.alternate != 0 && it.id in dataIds
        }
        // Alternate 0 is excluded here and looked up separately as `idle`. All remaining
        // candidates must share a single interface number.
        if (candidates.map { it.id }.distinct().size != 1) {
            throw IphoneUsbException.Protocol("NCM data interface is missing or ambiguous")
        }
        // Prefers alternate 1; otherwise uses the single candidate. Several alternates with none
        // numbered 1 fail here.
        val data = candidates.singleOrNull { it.alternate == 1 } ?: candidates.singleOrNull()
            ?: throw IphoneUsbException.Protocol("NCM data alternate setting is ambiguous")
        // Bulk endpoints are counted regardless of direction. Two with positive packet sizes pass
        // even without an IN/OUT check here, but `hasBulkPair` above already required one of each.
        if (data.endpoints.filter { it.attributes and UsbConstants.USB_ENDPOINT_XFERTYPE_MASK == UsbConstants.USB_ENDPOINT_XFER_BULK }.let { it.size != 2 || it.any { endpoint -> endpoint.maxPacketSize <= 0 } }) {
            throw IphoneUsbException.Protocol("NCM data interface must expose exactly two bulk endpoints")
        }
        val idle = configuration.interfaces.singleOrNull { it.id == data.id && it.alternate == 0 }
            ?: throw IphoneUsbException.Protocol("NCM data interface has no idle alternate setting")
        // Ethernet functional descriptor (subtype 0x0f): byte 3 is the MAC string index, and bytes
        // 8–9 are the little-endian max segment size read at the return below.
        val ethernet = control.classDescriptors.singleOrNull { it.size >= 13 && it.u8(2) == 0x0f }
            ?: throw IphoneUsbException.Protocol("NCM Ethernet functional descriptor is missing")
        // NCM functional descriptor (subtype 0x1a): byte 5 holds the capabilities returned in the
        // layout.
        val ncm = control.classDescriptors.singleOrNull { it.size >= 6 && it.u8(2) == 0x1a }
            ?: throw IphoneUsbException.Protocol("NCM functional descriptor is missing")
        return NcmLayout(control, data, idle, ethernet.u8(3), ethernet.u16(8), ncm.u8(5))
    }

    /**
     * Builds `UsbEndpoint` objects and a `UsbInterface` through reflected constructors taking ints
     * and a `Parcelable` array. The endpoints are cast to `Parcelable` to match that array type.
     */
    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    fun materialize(descriptor: Interface): UsbInterface =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // `error` throws `IllegalStateException` on Lollipop and later, so the reflective path
            // runs only on older releases.
            error("Legacy USB handles are only for Android 4.x")
        } else {
        val endpointType = UsbEndpoint::class.java
        val endpoints = descriptor.endpoints.map { endpoint ->
            endpointType.getConstructor(
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
            ).newInstance(endpoint.address, endpoint.attributes, endpoint.maxPacketSize, endpoint.interval) as Parcelable
        }.toTypedArray()
        UsbInterface::class.java.getConstructor(
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Array<Parcelable>::class.java,
        ).newInstance(
            descriptor.id,
            descriptor.deviceClass,
            descriptor.subclass,
            descriptor.protocol,
            endpoints,
        )
    }

    /** Activate the given USB configuration unless it is already active. */
    @Throws(IphoneUsbException.DeviceUnavailable::class, IphoneUsbException.Protocol::class)
    fun select(connection: UsbDeviceConnection, configurationId: Int) {
        // `check` throws `IllegalStateException` on Lollipop and later, and `require` throws
        // `IllegalArgumentException` outside 1–255. Both happen before any device access.
        check(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        require(configurationId in 1..255)
        // A null read (failed transfer) does not equal the id, so the ioctl is still attempted.
        if (activeId(connection) == configurationId) return
        // Android 4.x has no public configuration selector, so issue the
        // USBDEVFS_SETCONFIGURATION ioctl through libcore's ioctlInt wrapper.
        try {
            // Copies the connection's raw fd number into a new `FileDescriptor` through its
            // private `descriptor` field, as the reflected ioctl wrapper takes a `FileDescriptor`.
            val fd = FileDescriptor()
            FileDescriptor::class.java.getDeclaredField("descriptor").apply {
                isAccessible = true
                setInt(fd, connection.fileDescriptor)
            }
            // The configuration value is passed to the ioctl wrapped in a `MutableInt`.
            val mutableInt = Class.forName("libcore.util.MutableInt")
                .getConstructor(Int::class.javaPrimitiveType)
                .newInstance(configurationId)
            val os = Class.forName("libcore.io.Libcore").getField("os").get(null)
            Class.forName("libcore.io.Os")
                .getMethod("ioctlInt", FileDescriptor::class.java, Int::class.javaPrimitiveType, mutableInt.javaClass)
                .invoke(os, fd, USBDEVFS_SETCONFIGURATION, mutableInt)
        } catch (error: Exception) {
            // `Method.invoke` wraps exceptions thrown by the call in `InvocationTargetException`.
            // Unwrapping it lets the errno come from the real failure.
            val cause = if (error is InvocationTargetException) {
                error.targetException
            } else {
                error
            }
            // Read reflectively; null when the cause has no public `errno` field, which leads to
            // the generic message.
            val errno = runCatching {
                cause.javaClass.getField("errno").getInt(cause)
            }.getOrNull()
            // Errno 16 maps to the busy message and 1 or 13 to the denied message. Every failure,
            // including reflection errors, becomes `DeviceUnavailable` with the cause attached.
            val message = when (errno) {
                16 -> "iPhone USB configuration is busy; close other USB or CarPlay apps and reconnect the cable"
                1, 13 -> "The car firmware denied changing the iPhone USB configuration"
                else -> "Android could not activate the iPhone CarPlay USB configuration"
            }
            throw IphoneUsbException.DeviceUnavailable(message, cause)
        }
        // A successful ioctl is not trusted on its own; the device is queried again to confirm the
        // change.
        if (activeId(connection) != configurationId) {
            throw IphoneUsbException.Protocol("iPhone did not activate the requested CarPlay USB configuration")
        }
    }

    /**
     * Issues a standard device-to-host GET_CONFIGURATION request (0x80, 0x08) with a 1-second
     * timeout. It returns null unless exactly one byte arrives.
     */
    fun activeId(connection: UsbDeviceConnection): Int? {
        val value = ByteArray(1)
        val result = connection.controlTransfer(0x80, 0x08, 0, 0, value, value.size, 1_000)
        return if (result == 1) value.u8(0) else null
    }

    private fun ByteArray.u8(offset: Int): Int = this[offset].toInt() and 0xff
    /**
     * Little-endian: bytes 20 00 give 32.
     */
    private fun ByteArray.u16(offset: Int): Int = u8(offset) or (u8(offset + 1) shl 8)

    /**
     * Built only by `ncm`. `idle` is the alternate-0 setting of the same data interface number as
     * `data`.
     */
    data class NcmLayout(
        val control: Interface,
        val data: Interface,
        val idle: Interface,
        val macStringIndex: Int,
        val maxSegmentSize: Int,
        val capabilities: Int,
    )
}
