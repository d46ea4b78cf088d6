/*
 * Decides whether the package named by ES_PACKAGE is the only other app bound to local UDP port
 * 5353 and, if so, asks the platform to kill its background processes at most once per ready
 * epoch. recover runs a fixed chain of steps: it looks up the package's uid, reads port owners
 * from the kernel UDP tables, and checks the SDK level and process importance before it calls
 * releaseEsBackground. Backend keeps these platform reads separate so that PlatformBackend can be
 * replaced. An epoch counter and an attempted flag are shared across calls, and markReady resets
 * both, so any recover call already running when markReady runs stops reporting.
 */
package com.evvelin.xcertplay.legacy

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class LegacyEsDiscoveryCompatibility(private val backend: Backend) {

    /**
     * Prefers the application context, so the backend does not hold whatever shorter-lived context
     * was passed in.
     */
    constructor(appContext: Context) : this(PlatformBackend(appContext.applicationContext ?: appContext))

    /**
     * The first recover call in an epoch that reaches the release step sets this flag, and
     * markReady clears it.
     */
    private val attempted = AtomicBoolean(false)
    /**
     * markReady increments this counter, and recover compares it with the value it read at the
     * start to detect that it has been superseded.
     */
    private val epoch = AtomicLong(0)

    fun recover(
        isCurrent: () -> Boolean,
        onConflict: (manualOnly: Boolean) -> Unit = {},
        onDiagnostic: (String) -> Unit = {},
    ): Boolean {
        val startedEpoch = epoch.get()
        // A call stays current only while no markReady has run since it began, its thread is not
        // interrupted, and the caller's isCurrent still holds. It is rechecked after each backend
        // call because each of those calls may block.
        fun stillCurrent(): Boolean =
            startedEpoch == epoch.get() && !Thread.currentThread().isInterrupted && isCurrent()
        // Every outcome other than a release returns false. The diagnostic check is repeated
        // because onConflict runs caller code first.
        fun report(result: String, manualOnly: Boolean): Boolean {
            if (!stillCurrent()) return false
            onConflict(manualOnly)
            if (stillCurrent()) onDiagnostic("ES discovery compatibility result=$result")
            return false
        }

        if (!stillCurrent()) return false
        val esUid = try {
            backend.esUid()
        } catch (e: Exception) {
            null
        }
        if (!stillCurrent()) return false
        // A missing package, a negative uid, or a uid equal to our own means there is no separate
        // app to deal with.
        if (esUid == null || esUid < 0 || esUid == backend.ownUid) {
            return report("absent", manualOnly = false)
        }
        val owners = try {
            backend.portOwners()
        } catch (e: Exception) {
            PortOwners.Unknown
        }
        if (!stillCurrent()) return false
        // Tables that cannot be read or are malformed leave only the manual option.
        if (owners !is PortOwners.Known) {
            return report("ownership_unknown", manualOnly = true)
        }
        // The package must be among the owners, and every other owner may only be our own uid. For
        // example, owners {10123, ownUid} with esUid 10123 passes, while {10123, 10200} reports
        // other_owner.
        if (esUid !in owners.uids || owners.uids.any { it != esUid && it != backend.ownUid }) {
            return report("other_owner", manualOnly = false)
        }
        // From API 34 (UPSIDE_DOWN_CAKE) on, the release step is never tried.
        if (backend.sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return report("unsupported", manualOnly = true)
        }
        val background = try {
            backend.background(esUid)
        } catch (e: Exception) {
            Background.UNKNOWN
        }
        if (!stillCurrent()) return false
        if (background != Background.BACKGROUND) {
            return report("foreground_or_unknown", manualOnly = true)
        }
        // Reaching this point reports a manual-only conflict even when the release then goes
        // ahead.
        onConflict(true)
        if (!stillCurrent()) return false
        // Only one release attempt per ready epoch.
        if (!attempted.compareAndSet(false, true)) {
            return report("limited", manualOnly = true)
        }
        if (!stillCurrent()) return false
        // A release counts as requested only if the call is still current after it returns. A
        // thrown exception is reported as release_failed.
        return try {
            backend.releaseEsBackground()
            if (stillCurrent()) {
                onDiagnostic("ES discovery compatibility result=release_requested")
                true
            } else false
        } catch (e: Exception) {
            report("release_failed", manualOnly = true)
        }
    }

    /**
     * Starts a new epoch: recover calls already running stop reporting, and one more release
     * attempt is allowed.
     */
    fun markReady() {
        epoch.incrementAndGet()
        attempted.set(false)
    }

    enum class Background { BACKGROUND, FOREGROUND, UNKNOWN }
    sealed class PortOwners {
        data class Known(val uids: Set<Int>) : PortOwners()
        object Unknown : PortOwners()
    }

    interface Backend {
        val sdkInt: Int
        val ownUid: Int
        fun esUid(): Int?
        fun portOwners(): PortOwners
        fun background(uid: Int): Background
        fun releaseEsBackground()
    }

    private class PlatformBackend(private val context: Context) : Backend {
        override val sdkInt: Int get() = Build.VERSION.SDK_INT
        override val ownUid: Int get() = Process.myUid()
        /**
         * A package that is not installed gives null, which recover reports as absent.
         */
        override fun esUid(): Int? = try {
            context.packageManager.getApplicationInfo(ES_PACKAGE, 0).uid
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

        /**
         * If either table fails to read or parse, ownership is unknown rather than partial.
         */
        override fun portOwners(): PortOwners = try {
            parseOwners(readTable("/proc/net/udp"), readTable("/proc/net/udp6"))
        } catch (e: Exception) {
            PortOwners.Unknown
        }

        override fun background(uid: Int): Background {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return Background.UNKNOWN
            // The package counts as background only if every process with its uid has an
            // importance value above IMPORTANCE_VISIBLE. No matching process gives UNKNOWN.
            val processes = manager.runningAppProcesses ?: return Background.UNKNOWN
            val esProcesses = processes.filter { it.uid == uid }
            if (esProcesses.isEmpty()) return Background.UNKNOWN
            return if (esProcesses.all { it.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE }) {
                Background.BACKGROUND
            } else {
                Background.FOREGROUND
            }
        }

        override fun releaseEsBackground() {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: error("Activity manager unavailable")
            // Requires the KILL_BACKGROUND_PROCESSES permission.
            @Suppress("DEPRECATION")
            manager.killBackgroundProcesses(ES_PACKAGE)
        }
    }

    companion object {
        const val ES_PACKAGE = "com.estrongs.android.pop"
        /**
         * Each table is limited separately, to 262144 bytes of text and 4096 data rows.
         */
        private const val MAX_TABLE_BYTES = 262_144
        private const val MAX_TABLE_ROWS = 4_096
        private val whitespace = Regex("\\s+")
        private val hex = Regex("^[0-9A-F]+$")

        private fun readTable(path: String): String {
            var truncated = false
            val text = FileInputStream(File(path)).use { stream ->
                // One extra byte detects tables larger than the limit.
                val buffer = ByteArray(MAX_TABLE_BYTES + 1)
                var count = 0
                // Reads until end of stream or until the buffer of MAX_TABLE_BYTES+1 bytes is
                // full. A zero-length read fails rather than looping forever.
                while (count < buffer.size) {
                    val read = stream.read(buffer, count, buffer.size - count)
                    if (read < 0) break
                    check(read != 0) { "Incomplete socket table" }
                    count += read
                }
                // A table of exactly 262144 bytes passes, while 262145 bytes fills the extra byte
                // and fails.
                truncated = count > MAX_TABLE_BYTES
                String(buffer, 0, count, Charsets.US_ASCII)
            }
            check(!truncated) { "Socket table limit" }
            return text
        }

        /**
         * Both tables must parse. Uids from IPv4 and IPv6 sockets are merged into one set, so
         * duplicates collapse.
         */
        internal fun parseOwners(udp: String?, udp6: String?): PortOwners {
            val v4 = parseTable(udp, 8) ?: return PortOwners.Unknown
            val v6 = parseTable(udp6, 32) ?: return PortOwners.Unknown
            return PortOwners.Known(v4 + v6)
        }

        /**
         * Returns null for anything not shaped like a proc UDP table, so one malformed row rejects
         * the whole table instead of being skipped.
         */
        private fun parseTable(text: String?, addressLength: Int): Set<Int>? {
            if (text == null || text.length > MAX_TABLE_BYTES) return null
            // Requiring a trailing newline rejects a table that was cut off mid-row.
            if (!text.endsWith('\n')) return null
            val lines = text.lineSequence().iterator()
            if (!lines.hasNext()) return null
            val summary = lines.next().trim()
            val fields = summary.split(whitespace)
            // The header must begin with sl, local_address, a remote-address column and st, and it
            // must contain uid and inode.
            if (fields.size < 10 || fields[0] != "sl" || fields[1] != "local_address" ||
                fields[2] !in listOf("rem_address", "remote_address") ||
                fields[3] != "st" || "uid" !in fields || "inode" !in fields
            ) return null
            val owners = mutableSetOf<Int>()
            var rows = 0
            while (lines.hasNext()) {
                val row = lines.next().trim()
                // Blank lines are skipped without being counted, including the empty line after
                // the final newline.
                if (row.isEmpty()) continue
                if (++rows > MAX_TABLE_ROWS || row.length > 2048) return null
                val cols = row.split(whitespace)
                if (cols.size < 10 || !cols[0].endsWith(':') ||
                    cols[0].dropLast(1).toIntOrNull() == null
                ) return null
                val local = cols[1].split(':')
                val remote = cols[2].split(':')
                // Each address must be addressLength hex digits (8 for udp, 32 for udp6) followed
                // by a 4-digit hex port, and the state must be 2 hex digits.
                if (local.size != 2 || remote.size != 2 ||
                    local[0].length != addressLength || remote[0].length != addressLength ||
                    !hex.matches(local[0]) || !hex.matches(remote[0]) ||
                    local[1].length != 4 || remote[1].length != 4 ||
                    !hex.matches(local[1]) || !hex.matches(remote[1]) ||
                    cols[3].length != 2 || !hex.matches(cols[3])
                ) return null
                // Columns 4 to 6 must match the fixed hex widths 8:8, 2:8 and 8.
                if (!cols[4].hexPair(8, 8) || !cols[5].hexPair(2, 8) ||
                    cols[6].length != 8 || !hex.matches(cols[6])
                ) return null
                // The uid column is read as decimal. A negative or non-numeric value rejects the
                // table.
                val uid = cols[7].toIntOrNull()?.takeIf { it >= 0 } ?: return null
                if (cols[8].toLongOrNull()?.takeIf { it >= 0 } == null ||
                    cols[9].toLongOrNull()?.takeIf { it >= 0 } == null
                ) return null
                // 5353 is the mDNS port.
                if (local[1].toInt(16) == 5353) {
                    // Only the local port is checked: a port column of 14E9 parses to 5353 and
                    // adds that row's uid.
                    owners += uid
                }
            }
            return owners
        }

        /**
         * Checks for two colon-separated hex fields of exact widths. For example, hexPair(2, 8)
         * accepts 00:00000000 and rejects 0:00000000.
         */
        private fun String.hexPair(left: Int, right: Int): Boolean {
            val halves = split(':')
            return halves.size == 2 && halves[0].length == left && halves[1].length == right &&
                hex.matches(halves[0]) && hex.matches(halves[1])
        }
    }
}
