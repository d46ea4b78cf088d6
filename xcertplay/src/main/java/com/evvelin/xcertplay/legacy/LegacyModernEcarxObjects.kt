/*
 * Installs a bundled dex bridge into the app's private storage, loads it with a DexClassLoader
 * whose parent is the SDK class loader, and calls the bridge's static factories by reflection to
 * build SDK MusicClient and MusicPlaybackInfo objects. The companion's load must run first, and it
 * caches one instance per SDK loader. Construction checks that the factories return the SDK
 * loader's own classes. Every reflective call goes through invoke, which rethrows the bridge's own
 * exception and turns a null result into an IOException.
 */
package com.evvelin.xcertplay.legacy

import android.app.PendingIntent
import android.content.Context
import dalvik.system.DexClassLoader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.Callable

internal class LegacyModernEcarxObjects(
        private val bridge: Class<*>,
        sdkLoader: ClassLoader
) {
    val clientType: Class<*>
    val infoType: Class<*>
    private val makeClient: Method
    private val makeInfo: Method

    init {
        // Passing false resolves the class without running its static initializers.
        clientType = Class.forName(
                "com.ecarx.sdk.mediacenter.MusicClient", false, sdkLoader)
        infoType = Class.forName(
                "com.ecarx.sdk.mediacenter.MusicPlaybackInfo", false, sdkLoader)
        makeClient = bridge.getMethod(
                "createClient", String::class.java, Map::class.java)
        makeInfo = bridge.getMethod(
                "createInfo",
                String::class.java,
                String::class.java,
                PendingIntent::class.java,
                Map::class.java)
        // Class objects are compared by identity. If the bridge had resolved these names through
        // another loader, the classes would differ, so the mismatch is rejected before any factory
        // runs.
        if (makeClient.returnType != clientType ||
                makeInfo.returnType != infoType) {
            throw IllegalStateException("ECARX bridge SDK classloader mismatch")
        }
    }

    fun client(
            packageName: String,
            callbacks: Map<String, Callable<Any?>>
    ): Any = invoke { makeClient.invoke(null, packageName, callbacks) }

    fun register(api: Any, packageName: String, client: Any): Any {
        // A blank package is rejected before any reflection happens.
        if (packageName.isBlank()) {
            throw IllegalArgumentException("Missing application package")
        }
        return invoke {
            // registerMusic is looked up on the runtime class of api on each call, and its second
            // parameter is clientType, so client must come from the same SDK loader.
            api.javaClass
                    .getMethod(
                            "registerMusic", String::class.java, clientType)
                    .invoke(api, packageName, client)
        }
    }

    fun info(
            packageName: String,
            appName: String,
            launchIntent: PendingIntent?,
            snapshot: LegacyEcarxMediaCenter.Snapshot
    ): Any {
        // The bridge gets plain keys with boxed values, for example "duration" as a Long and
        // "playing" as a Boolean.
        val fields = mapOf(
                "title" to snapshot.title,
                "artist" to snapshot.artist,
                "album" to snapshot.album,
                "duration" to snapshot.durationMs,
                "playing" to snapshot.playing
        )
        return invoke {
            makeInfo.invoke(
                    null, packageName, appName, launchIntent, fields)
        }
    }

    /**
     * Unwrapping InvocationTargetException lets callers catch the bridge's own failure. A factory
     * that returns null surfaces as an IOException.
     */
    private fun invoke(block: () -> Any?): Any {
        try {
            return block() ?: throw IOException("ECARX bridge returned no object")
        } catch (error: InvocationTargetException) {
            throw error.targetException
        }
    }

    companion object {
        private const val CLASS_NAME = "com.evvelin.xcertplay.legacy.ecarx.ModernEcarxObjects"
        private val loaded = HashMap<ClassLoader, LegacyModernEcarxObjects>()

        @Synchronized
        fun load(context: Context, sdkLoader: ClassLoader): LegacyModernEcarxObjects {
            loaded[sdkLoader]?.let { return it }
            val bytes = context.assets.open("ecarx-modern/classes.dex").use {
                it.readBytes()
            }
            val dir = context.getDir("ecarx-modern-bridge", Context.MODE_PRIVATE)
            val image = File(dir, "bridge.dex")
            // Rewrite the installed bridge only when it differs from the bundled image.
            if (!image.isFile || !image.readBytes().contentEquals(bytes)) {
                // The temporary file is created in the same directory, so the rename stays on one
                // filesystem.
                val temporary = File.createTempFile("bridge-", ".dex", dir)
                try {
                    FileOutputStream(temporary).use { output ->
                        if (!temporary.setReadOnly()) {
                            throw IOException("Cannot protect ECARX bridge")
                        }
                        output.write(bytes)
                        // Syncing before the rename makes sure the installed image holds the full
                        // bytes.
                        output.fd.sync()
                    }
                    if (!temporary.renameTo(image)) {
                        throw IOException("Cannot install ECARX bridge")
                    }
                } finally {
                    // After a successful rename the temporary path no longer exists, so this only
                    // removes leftovers from a failed write or rename.
                    temporary.delete()
                }
            }
            // This check also runs when the image was left unchanged.
            if (!image.setReadOnly()) {
                throw IOException("Cannot protect ECARX bridge")
            }
            // The SDK loader is the parent, so the bridge resolves the SDK classes through it,
            // which the constructor's return-type check depends on.
            val loader = DexClassLoader(
                    image.path,
                    context.getDir("ecarx-modern-optimized", Context.MODE_PRIVATE).path,
                    null,
                    sdkLoader)
            return LegacyModernEcarxObjects(
                            Class.forName(CLASS_NAME, true, loader),
                            sdkLoader)
                    .also { loaded[sdkLoader] = it }
        }
    }
}
