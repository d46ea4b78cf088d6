/*
 * The app's one preferences file plus the car's private authentication files: its pairing identity
 * (a pairing id with an Ed25519 key pair), the trusted pairings and the wired pair records. The
 * files live under the no-backup directory and are touched only by the authentication members, so
 * building a LegacyStorage stays as cheap as getSharedPreferences.
 */
package com.evvelin.xcertplay.legacy

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.evvelin.xcertplay.orchestration.appNoBackupFilesDir
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID

class LegacyStorage(private val context: Context) {
    val settings: SharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    data class Identity(val pairingId: String, val publicKey: ByteArray, val privateKey: ByteArray)

    private fun directory(): File = appNoBackupFilesDir(context)

    /** Creates the identity on first use; an existing one is kept as it is. */
    fun prepareAuthentication() {
        synchronized(lock) {
            val file = File(directory(), IDENTITY)
            if (file.isFile) return
            val key = Ed25519PrivateKeyParameters(SecureRandom())
            val pairingId = UUID.randomUUID().toString().uppercase(Locale.US)
            write(
                file,
                JSONObject()
                    .put("pairingId", pairingId)
                    .put("publicKey", encode(key.generatePublicKey().encoded))
                    .put("privateKey", encode(key.encoded))
                    .toString()
                    .toByteArray(Charsets.UTF_8),
            )
        }
    }

    /** Throws until prepareAuthentication has created the identity. */
    fun identity(): Identity {
        val file = File(directory(), IDENTITY)
        if (!file.isFile) throw IllegalStateException("本地认证身份尚未创建")
        val json = JSONObject(file.readText(Charsets.UTF_8))
        return Identity(
            json.getString("pairingId"),
            decode(json.getString("publicKey")),
            decode(json.getString("privateKey")),
        )
    }

    /** Trusted peer pairing id to its Ed25519 public key; empty until a peer is stored. */
    fun pairings(): Map<String, ByteArray> {
        val file = File(directory(), PAIRINGS)
        if (!file.isFile) return emptyMap()
        val json = JSONObject(file.readText(Charsets.UTF_8))
        return json.keys().asSequence().associateWith { decode(json.getString(it)) }
    }

    fun loadPairRecord(id: String): ByteArray? =
        File(pairRecords(), fileName(id)).takeIf(File::isFile)?.readBytes()

    fun savePairRecord(id: String, record: ByteArray) {
        synchronized(lock) { write(File(pairRecords(), fileName(id)), record) }
    }

    fun clearPairRecords() {
        synchronized(lock) { pairRecords().listFiles()?.forEach(File::delete) }
    }

    private fun pairRecords(): File = File(directory(), PAIR_RECORDS).also { folder ->
        if (!folder.isDirectory && !folder.mkdirs()) throw IOException("Could not prepare pair record storage")
    }

    companion object {
        private const val PREFERENCES = "legacy-settings"
        private const val IDENTITY = "legacy-identity.json"
        private const val PAIRINGS = "legacy-pairings.json"
        private const val PAIR_RECORDS = "legacy-pair-records"
        /** Shared by all instances because they write the same files. */
        private val lock = Any()

        /** The AirPlay device id: the first six bytes of the public key as a colon-separated address. */
        fun deviceId(identity: Identity): String =
            identity.publicKey.take(6).joinToString(":") { "%02X".format(it) }

        /** Ids come from the phone, so the file name is their hex form and never a path. */
        private fun fileName(id: String): String =
            id.toByteArray(Charsets.UTF_8).joinToString("") { "%02x".format(it) }

        private fun encode(value: ByteArray): String = Base64.encodeToString(value, Base64.NO_WRAP)

        private fun decode(value: String): ByteArray = Base64.decode(value, Base64.NO_WRAP)

        /** Writes beside the target and renames, so a reader never sees half a file. */
        private fun write(file: File, bytes: ByteArray) {
            val temporary = File(file.parentFile, file.name + ".tmp")
            temporary.writeBytes(bytes)
            if (!temporary.renameTo(file)) throw IOException("Could not write ${file.name}")
        }
    }
}
