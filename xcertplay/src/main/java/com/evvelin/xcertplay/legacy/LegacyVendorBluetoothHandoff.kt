/*
 * Reports and releases a phone's A2DP and HFP audio connections through a vendor Bluetooth service
 * reached by reflection. The public entry points build a PlatformBackend and pass it to internal
 * overloads that take a Backend factory, so the same logic runs against any Backend. Each step
 * checks the caller's isCurrent guard before and around service calls, and failures become status
 * text, unhandled results or empty sets instead of thrown errors. connectedAddresses goes through
 * a LegacyVendorConnectionQuery, so a stalled service call limits how long the caller waits.
 */
package com.evvelin.xcertplay.legacy

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.IBinder
import java.lang.reflect.InvocationTargetException
import java.util.Locale

internal object LegacyVendorBluetoothHandoff {

    data class Result(
        val a2dpHandled: Boolean,
        val hfpHandled: Boolean,
        val message: String,
    ) {
        /**
         * A profile that was skipped counts as handled, for example when it has no connection,
         * belongs to another device or the session changed, so handled is false only when a
         * profile really failed.
         */
        val handled: Boolean get() = a2dpHandled && hfpHandled
    }

    /**
     * Each entry holds the names of the vendor interface methods that PlatformBackend looks up by
     * reflection: the address getter, the disconnect request and the connection test.
     */
    enum class Profile(val getter: String, val disconnect: String, val connected: String) {
        A2DP("getA2dpConnectedAddress", "reqA2dpDisconnect", "isA2dpConnected"),
        HFP("getHfpConnectedAddress", "reqHfpDisconnect", "isHfpConnected"),
    }

    interface Backend {
        fun isBonded(address: String): Boolean
        fun isConnected(profile: Profile): Boolean
        fun connectedAddress(profile: Profile): String?
        fun disconnect(profile: Profile, address: String): Boolean
    }

    /**
     * The query runs each read on its own thread with a bounded wait, and it returns an empty set
     * while an earlier read is still running.
     */
    private val connectionQuery = LegacyVendorConnectionQuery(read = {
        connectedAddresses { PlatformBackend() }
    })

    fun connectedAddresses(): Set<String> = connectionQuery.snapshot()

    /**
     * A new backend is built on every call, and if building it fails the result is empty.
     * Addresses are trimmed and upper-cased with Locale.US, so " aa:bb:cc:dd:ee:ff" becomes
     * "AA:BB:CC:DD:EE:FF", and the same phone on A2DP and HFP becomes one set entry. A failure on
     * one profile is swallowed so the other profile is still read.
     */
    internal fun connectedAddresses(backendFactory: () -> Backend): Set<String> {
        val backend = try {
            backendFactory()
        } catch (_: Exception) {
            return emptySet()
        } catch (_: LinkageError) {
            return emptySet()
        }
        return buildSet {
            Profile.entries.forEach { profile ->
                try {
                    if (backend.isConnected(profile)) {
                        val address = backend.connectedAddress(profile)?.trim()?.uppercase(Locale.US)
                        // The connection is checked again so an address read during a drop is not reported.
                        if (address != null
                            && ADDRESS.matches(address)
                            && backend.isConnected(profile)
                        ) add(address)
                    }
                } catch (_: Exception) {
                } catch (_: LinkageError) {
                }
            }
        }
    }

    fun disconnectAudioProfiles(address: String, isCurrent: () -> Boolean): Result =
        disconnectAudioProfiles(address, isCurrent) { PlatformBackend() }

    fun audioProfilesState(address: String, isCurrent: () -> Boolean): String =
        audioProfilesState(address, isCurrent) { PlatformBackend() }

    /**
     * An invalid address, a stale session or a failed backend marks both profiles unavailable. For
     * each profile, isCurrent is checked before and after the read, and a change throws and is
     * caught as unavailable, so a reading taken across a session change is never shown. A peer
     * that matches the target address, ignoring case, is shown as still connected, and any other
     * valid peer is shown as another device.
     */
    internal fun audioProfilesState(
        address: String,
        isCurrent: () -> Boolean,
        backendFactory: () -> Backend,
    ): String {
        val unavailable = "不可用"
        val backend = try {
            if (!ADDRESS.matches(address) || !isCurrent()) {
                return "厂商蓝牙状态：A2DP=$unavailable；HFP=$unavailable"
            }
            backendFactory()
        } catch (_: Throwable) {
            return "厂商蓝牙状态：A2DP=$unavailable；HFP=$unavailable"
        }

        fun profileState(profile: Profile): String = try {
            if (!isCurrent()) throw IllegalStateException()
            val state = if (!backend.isConnected(profile)) "无连接" else {
                val peer = backend.connectedAddress(profile)
                when {
                    peer.isNullOrBlank() || !ADDRESS.matches(peer) -> unavailable
                    peer.equals(address, ignoreCase = true) -> "目标仍连接"
                    else -> "其他设备"
                }
            }
            if (!isCurrent()) throw IllegalStateException()
            state
        } catch (_: Throwable) {
            unavailable
        }

        val a2dp = profileState(Profile.A2DP)
        val hfp = profileState(Profile.HFP)
        return "厂商蓝牙状态：A2DP=$a2dp；HFP=$hfp"
    }

    /**
     * An invalid address leaves both profiles unhandled. A stale session or an unbonded target
     * returns both as handled, because there is nothing to release. If the backend cannot be
     * built, the exception type is reported and both stay unhandled. Otherwise A2DP and then HFP
     * are processed in order with the same backend.
     */
    internal fun disconnectAudioProfiles(
        address: String,
        isCurrent: () -> Boolean,
        backendFactory: () -> Backend,
    ): Result {
        if (!ADDRESS.matches(address)) return Result(false, false, "厂商蓝牙交接：手机地址无效")
        val backend = try {
            if (!isCurrent()) return Result(true, true, "厂商蓝牙交接：会话已变化，取消")
            backendFactory().also {
                if (!it.isBonded(address)) {
                    return Result(true, true, "厂商蓝牙交接：目标未配对，跳过")
                }
            }
        } catch (error: Throwable) {
            return Result(false, false, "厂商蓝牙接口不可用：${errorType(error)}")
        }

        val a2dp = disconnectProfile(isCurrent, backend, address, Profile.A2DP)
        val hfp = disconnectProfile(isCurrent, backend, address, Profile.HFP)
        return Result(
            a2dpHandled = a2dp.first,
            hfpHandled = hfp.first,
            message = "厂商蓝牙交接：${a2dp.second}；${hfp.second}",
        )
    }

    /**
     * A missing or empty address, or a connection owned by another device, counts as done and is
     * left alone. An unrecognised address or a refused request counts as not done. isCurrent is
     * checked again right before disconnect, so no request goes out if the session changed during
     * the address read. The request passes the peer string as the service reported it, not the
     * caller's address, which may differ in case.
     */
    private fun disconnectProfile(
        isCurrent: () -> Boolean,
        backend: Backend,
        address: String,
        profile: Profile,
    ): Pair<Boolean, String> = try {
        if (!isCurrent()) {
            (true to "${profile.name}会话已变化，跳过")
        } else when (val peer = backend.connectedAddress(profile)) {
            null,
            "",
            -> (true to "${profile.name}无连接")
            else -> when {
                !ADDRESS.matches(peer) ->
                    (false to "${profile.name}连接地址不可识别")
                !peer.equals(address, ignoreCase = true) ->
                    (true to "${profile.name}属于其他设备，保留")
                !isCurrent() -> (true to "${profile.name}会话已变化，跳过")
                backend.disconnect(profile, peer) ->
                    (true to "${profile.name}断开请求已接受")
                else -> (false to "${profile.name}断开请求被拒绝")
            }
        }
    } catch (error: Throwable) {
        (false to "${profile.name}：${errorType(error)}")
    }

    /**
     * Reflective calls wrap the service's own exception in InvocationTargetException, so the
     * wrapped exception is unwrapped and its class name is reported instead of the wrapper's.
     */
    private fun errorType(error: Throwable): String =
        ((error as? InvocationTargetException)?.targetException ?: error).javaClass.simpleName

    // Talks to the vendor Bluetooth service through the hidden ServiceManager via reflection.
    private class PlatformBackend : Backend {
        private val api = Class.forName("com.nforetek.bt.aidl.UiCommand")
        private val remote: Any

        /**
         * The named binder is rejected unless its interface descriptor equals DESCRIPTOR. The
         * binder is then converted by the Stub's asInterface, and the proxy must be an instance of
         * api. Any failure throws from the constructor, and every caller catches it.
         */
        init {
            val manager = Class.forName("android.os.ServiceManager")
                .getMethod("getService", String::class.java)
            val binder = manager.invoke(null, "ecarx_btuiservice") as? IBinder
                ?: error("Vendor Bluetooth service unavailable")
            check(binder.interfaceDescriptor == DESCRIPTOR) {
                "Unexpected vendor Bluetooth interface"
            }
            val stub = Class.forName("com.nforetek.bt.aidl.UiCommand\$Stub")
                .getMethod("asInterface", IBinder::class.java)
            remote = stub.invoke(null, binder) ?: error("Vendor Bluetooth interface unavailable")
            check(api.isInstance(remote)) { "Unexpected vendor Bluetooth proxy" }
        }

        override fun isBonded(address: String): Boolean {
            // Bonding is read from the platform adapter, not from the vendor service, and having
            // no adapter means not bonded.
            val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
            return adapter.bondedDevices.orEmpty()
                .any { address.equals(it.address, ignoreCase = true) }
        }

        /**
         * Unlike the other calls, a null or non-Boolean result throws here instead of reading as
         * false.
         */
        override fun isConnected(profile: Profile): Boolean =
            api.getMethod(profile.connected).invoke(remote) as Boolean

        override fun connectedAddress(profile: Profile): String? =
            api.getMethod(profile.getter).invoke(remote) as? String

        /**
         * Only a Boolean true counts as accepted, and null or any other result reads as refused.
         */
        override fun disconnect(profile: Profile, address: String): Boolean =
            (api.getMethod(profile.disconnect, String::class.java)
                .invoke(remote, address) as? Boolean) == true
    }

    private const val DESCRIPTOR = "com.nforetek.bt.aidl.UiCommand"
    /**
     * Matches six colon-separated hex pairs in either letter case and nothing else.
     */
    private val ADDRESS = Regex("(?:[0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")
}
