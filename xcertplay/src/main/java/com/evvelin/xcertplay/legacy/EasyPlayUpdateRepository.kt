/*
 * Downloads a JSON update manifest over HTTPS, validates it against this build, and decides
 * whether its latest release is newer and installable on the device. fetch gets each connection
 * from the injected factory and follows redirects itself, up to MAX_REDIRECTS. It caps the body at
 * MAX_RESPONSE_BYTES and hands the UTF-8 text to parse, which checks every field before building a
 * Manifest. check then compares that manifest's release with an installed version code and SDK
 * level. Failures inside fetch and parse surface as UpdateException carrying a Failure code, so
 * callers branch on the code rather than the exception class.
 */
package com.evvelin.xcertplay.legacy

import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import java.net.URI
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject
import org.json.JSONTokener

/**
 * connectionFactory lets callers supply connections; the default opens the URL directly, and fetch
 * rejects anything that is not an HttpsURLConnection. platformSdk alone decides whether the TLS
 * socket factory gets wrapped.
 */
class EasyPlayUpdateRepository(
    private val connectionFactory: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    },
    private val platformSdk: Int = Build.VERSION.SDK_INT,
) {

    // One code per rejection reason, carried by UpdateException so callers can react without
    // parsing the message text.
    enum class Failure {
        INVALID_URL,
        NETWORK,
        HTTP,
        TOO_MANY_REDIRECTS,
        RESPONSE_TOO_LARGE,
        INVALID_MANIFEST,
        UNSUPPORTED_SCHEMA,
        PACKAGE_MISMATCH,
        CHANNEL_MISMATCH,
    }

    // Extends IOException, so handlers written for IOException also catch it; the message is the
    // user-facing text.
    class UpdateException(
        val failure: Failure,
        message: String,
        cause: Throwable? = null,
    ) : IOException(message, cause)

    // Every variant carries the manifest's latest release, so the caller can show its version and
    // notes whatever the outcome.
    sealed class CheckResult(open val release: Release) {
        data class UpToDate(override val release: Release) : CheckResult(release)

        data class UpdateAvailable(override val release: Release) : CheckResult(release)

        /** The release is newer but requires a SDK level above the current device. */
        data class Incompatible(override val release: Release) : CheckResult(release)
    }

    data class Manifest(
        val schemaVersion: Int,
        val packageName: String,
        val channel: String,
        val latest: Release,
        val aboutHtml: String?,
    )

    data class Release(
        val versionCode: Int,
        val versionName: String,
        val minSdk: Int,
        val downloadUrl: String,
        val notesHtml: String,
        val publishedAt: String?,
    )

    // Wraps another SSLSocketFactory so that a socket from any createSocket overload is limited to
    // TLS 1.2 and 1.3 before it is returned.
    class Tls12SocketFactory(
        private val delegate: SSLSocketFactory,
    ) : SSLSocketFactory() {

        override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

        override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

        override fun createSocket(): Socket = enable(delegate.createSocket())

        override fun createSocket(
            socket: Socket,
            host: String,
            port: Int,
            autoClose: Boolean,
        ): Socket = enable(delegate.createSocket(socket, host, port, autoClose))

        override fun createSocket(host: String, port: Int): Socket =
            enable(delegate.createSocket(host, port))

        override fun createSocket(
            host: String,
            port: Int,
            local: InetAddress,
            localPort: Int,
        ): Socket = enable(delegate.createSocket(host, port, local, localPort))

        override fun createSocket(host: InetAddress, port: Int): Socket =
            enable(delegate.createSocket(host, port))

        override fun createSocket(
            host: InetAddress,
            port: Int,
            local: InetAddress,
            localPort: Int,
        ): Socket = enable(delegate.createSocket(host, port, local, localPort))

        /**
         * Throws if the socket is not TLS or lacks TLS 1.2, closing it first so a half-configured
         * socket is not leaked. A socket supporting TLSv1, TLSv1.1 and TLSv1.2 ends up with only
         * TLSv1.2 enabled.
         */
        private fun enable(socket: Socket): Socket =
            try {
                val tls = socket as? SSLSocket
                    ?: throw SSLException("HTTPS requires a TLS socket")
                if ("TLSv1.2" !in tls.supportedProtocols) {
                    throw SSLException("TLS 1.2 is unavailable")
                }
                tls.enabledProtocols = tls.supportedProtocols
                    .filter { protocol -> protocol == "TLSv1.2" || protocol == "TLSv1.3" }
                    .toTypedArray()
                tls
            } catch (error: Exception) {
                runCatching { socket.close() }
                throw error
            }
    }

    // Each loop pass makes one request, so at most MAX_REDIRECTS + 1 requests are made before a
    // manifest is returned or UpdateException is thrown.
    fun fetch(url: String): Manifest {
        var currentUrl = URL(validateUrl(url))
        var redirects = 0

        while (true) {
            // An UpdateException thrown by the factory passes through unchanged; any other factory
            // error becomes NETWORK.
            val connection = try {
                connectionFactory(currentUrl)
            } catch (error: UpdateException) {
                throw error
            } catch (error: Exception) {
                throw UpdateException(Failure.NETWORK, "无法读取更新清单，请检查网络或稍后重试", error)
            }

            try {
                val https = connection as? HttpsURLConnection
                    ?: throw UpdateException(Failure.INVALID_URL, "更新连接必须使用 HTTPS")
                // Redirects are followed here by hand so that each hop is counted and its target
                // is revalidated as HTTPS.
                https.instanceFollowRedirects = false
                https.connectTimeout = CONNECT_TIMEOUT_MILLIS
                https.readTimeout = READ_TIMEOUT_MILLIS
                https.useCaches = false
                https.requestMethod = "GET"
                https.setRequestProperty("Accept", "application/json")
                https.setRequestProperty("Accept-Encoding", "identity")
                // Below API 21 the connection's socket factory is wrapped, so the handshake can
                // use only TLS 1.2 or 1.3.
                if (platformSdk < Build.VERSION_CODES.LOLLIPOP) {
                    https.sslSocketFactory = Tls12SocketFactory(https.sslSocketFactory)
                }

                val status = https.responseCode
                if (status in REDIRECT_STATUSES) {
                    // With MAX_REDIRECTS at 3, three redirects are followed; a redirect status on
                    // the fourth response fails here.
                    if (redirects == MAX_REDIRECTS) {
                        throw UpdateException(Failure.TOO_MANY_REDIRECTS, "更新服务器重定向次数过多")
                    }
                    val location = https.getHeaderField("Location")
                        ?: throw UpdateException(Failure.HTTP, "更新服务器返回了无目标的重定向")
                    val nextUrl = try {
                        // Relative targets resolve against the current URL, so a Location of
                        // /m.json keeps the scheme and host and replaces the path. The result goes
                        // through validateUrl, so a redirect to plain HTTP fails as INVALID_URL.
                        currentUrl.toURI().resolve(location.trim()).toString()
                    } catch (error: IllegalArgumentException) {
                        throw UpdateException(Failure.INVALID_URL, "更新服务器返回了无效地址", error)
                    }
                    currentUrl = URL(validateUrl(nextUrl))
                    redirects += 1
                    // continue leaves the try block, so finally disconnects this connection before
                    // the next one is opened.
                    continue
                }

                // Any other status, including other 2xx codes, fails as HTTP.
                if (status != HttpURLConnection.HTTP_OK) {
                    throw UpdateException(Failure.HTTP, "更新服务器返回 HTTP $status")
                }

                // A missing or non-numeric Content-Length is ignored here; the streaming check
                // below still bounds the body.
                val declaredLength = https.getHeaderField("Content-Length")?.toLongOrNull()
                if (declaredLength != null && declaredLength > MAX_RESPONSE_BYTES) {
                    throw UpdateException(Failure.RESPONSE_TOO_LARGE, "更新清单超过大小限制")
                }

                val body = https.inputStream.use { input ->
                    ByteArrayOutputStream().also { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            // Ask for one byte past the limit so an oversized body is detected.
                            val remaining = MAX_RESPONSE_BYTES - output.size()
                            // With 262,143 bytes stored, remaining is 1 and up to 2 bytes are
                            // requested; receiving both makes the size check fail.
                            val read = input.read(buffer, 0, minOf(buffer.size, remaining + 1))
                            if (read < 0) break
                            // A read returning zero would spin forever; the IOException it throws
                            // is wrapped as NETWORK by the catch below.
                            if (read == 0) throw IOException("HTTPS response made no progress")
                            if (output.size() + read > MAX_RESPONSE_BYTES) {
                                throw UpdateException(Failure.RESPONSE_TOO_LARGE, "更新清单超过大小限制")
                            }
                            output.write(buffer, 0, read)
                        }
                    }.toByteArray()
                }

                // Decoded as UTF-8 whatever charset the server declares.
                return parse(body.toString(Charsets.UTF_8))
            } catch (error: UpdateException) {
                throw error
            } catch (error: Exception) {
                throw UpdateException(Failure.NETWORK, "无法读取更新清单，请检查网络或稍后重试", error)
            } finally {
                // Runs after success, failure and redirect alike; errors from closing the error
                // stream are swallowed so disconnect still runs.
                runCatching { connection.errorStream?.close() }
                connection.disconnect()
            }
        }
    }

    // The version test comes first, so a release no newer than the installed one counts as
    // UpToDate even if its minSdk exceeds sdkInt. With installed code 5: release 5 gives UpToDate;
    // release 6 with minSdk 21 on SDK 19 gives Incompatible; release 6 with minSdk 19 gives
    // UpdateAvailable.
    fun check(
        manifest: Manifest,
        installedVersionCode: Int = BuildConfig.VERSION_CODE,
        sdkInt: Int = Build.VERSION.SDK_INT,
    ): CheckResult {
        val release = manifest.latest
        return when {
            release.versionCode <= installedVersionCode -> CheckResult.UpToDate(release)
            release.minSdk > sdkInt -> CheckResult.Incompatible(release)
            else -> CheckResult.UpdateAvailable(release)
        }
    }

    // Validation errors raised here keep their specific Failure code. Any other exception, such as
    // JSONException for a missing key or malformed JSON, becomes INVALID_MANIFEST.
    internal fun parse(json: String): Manifest {
        try {
            val tokener = JSONTokener(json)
            val root = tokener.nextValue() as? JSONObject
                ?: invalid("更新清单必须是 JSON 对象")
            // nextClean returns the zero char only at end of input, so text after the root object,
            // like a second object, is rejected.
            if (tokener.nextClean() != 0.toChar()) invalid("更新清单含有多余内容")

            val schemaVersion = root.int("schemaVersion")
            if (schemaVersion != 1) {
                throw UpdateException(Failure.UNSUPPORTED_SCHEMA, "不支持此更新清单版本")
            }

            val packageName = root.string("packageName")
            // Only this exact package string is accepted; any other value fails as
            // PACKAGE_MISMATCH.
            if (packageName != "com.example.diplay.legacy") {
                throw UpdateException(Failure.PACKAGE_MISMATCH, "更新清单不属于此应用")
            }
            val channel = root.string("channel")
            if (channel != CHANNEL) {
                throw UpdateException(Failure.CHANNEL_MISMATCH, "更新清单不属于此车机版本")
            }

            // A missing latest key throws from get and is reported as INVALID_MANIFEST by the
            // catch below.
            val latestJson = root.get("latest") as? JSONObject
                ?: invalid("更新清单缺少版本信息")
            val latest = Release(
                versionCode = latestJson.int("versionCode"),
                versionName = latestJson.string("versionName"),
                minSdk = latestJson.int("minSdk"),
                downloadUrl = validateDownloadUrl(latestJson.string("downloadUrl")),
                notesHtml = latestJson.richText("notesHtml"),
                publishedAt = latestJson.optionalString("publishedAt"),
            )
            // about is optional, but when present it must be an object with an html string.
            val aboutHtml = if (root.has("about")) {
                (root.get("about") as? JSONObject ?: invalid("关于信息格式不正确"))
                    .richText("html")
            } else {
                null
            }
            return Manifest(schemaVersion, packageName, channel, latest, aboutHtml)
        } catch (error: UpdateException) {
            throw error
        } catch (error: Exception) {
            throw UpdateException(Failure.INVALID_MANIFEST, "更新清单格式不正确", error)
        }
    }

    // Only JSON integers pass, so 3.0 or "3" are rejected. The range check also rejects 0,
    // negatives and values above Int.MAX_VALUE, so toInt cannot truncate.
    private fun JSONObject.int(name: String): Int {
        val value = get(name)
        if (value !is Int && value !is Long) {
            invalid("更新清单中的 $name 必须是整数")
        }
        val longValue = (value as Number).toLong()
        if (longValue !in 1..Int.MAX_VALUE) invalid("更新清单中的 $name 超出范围")
        return longValue.toInt()
    }

    // Only real JSON strings pass; a JSON null or a number fails. Blank text is rejected unless
    // allowEmpty is set.
    private fun JSONObject.string(name: String, allowEmpty: Boolean = false): String {
        val value = get(name) as? String
            ?: invalid("更新清单中的 $name 必须是文字")
        if (!allowEmpty && value.isBlank()) {
            invalid("更新清单中的 $name 不能为空")
        }
        return value
    }

    // An absent key gives null, but a present key must hold non-blank text.
    private fun JSONObject.optionalString(name: String): String? =
        if (has(name)) string(name) else null

    private fun JSONObject.richText(name: String): String {
        val value = string(name, allowEmpty = true)
        // The limit counts UTF-8 bytes, not characters: at 3 bytes per CJK character, about 21,845
        // such characters fit in 64 KiB.
        if (value.toByteArray(Charsets.UTF_8).size > MAX_RICH_TEXT_BYTES) {
            invalid("更新说明或关于信息过长")
        }
        return value
    }

    companion object {
        const val CHANNEL = "lynk-api19"

        /**
         * 262,144 bytes; applied to both the declared Content-Length and the bytes actually read.
         */
        const val MAX_RESPONSE_BYTES = 256 * 1024

        const val MAX_RICH_TEXT_BYTES = 64 * 1024

        const val MAX_REDIRECTS = 3

        private const val CONNECT_TIMEOUT_MILLIS = 10_000

        private const val READ_TIMEOUT_MILLIS = 10_000

        private val REDIRECT_STATUSES = setOf(
            HttpURLConnection.HTTP_MOVED_PERM,
            HttpURLConnection.HTTP_MOVED_TEMP,
            HttpURLConnection.HTTP_SEE_OTHER,
            307,
            308,
        )

        fun validateUrl(value: String): String = validateUrl(value, allowHttp = false)

        fun validateDownloadUrl(value: String): String = validateUrl(value, allowHttp = true)

        /**
         * Accepts only hierarchical URIs with a non-blank host, a permitted scheme
         * (case-insensitive), no user info, no fragment, and either no port or one in 1..65535.
         * Input is trimmed first.
         */
        private fun validateUrl(value: String, allowHttp: Boolean): String {
            val uri = try {
                URI(value.trim())
            } catch (error: Exception) {
                val protocol = if (allowHttp) "HTTP 或 HTTPS" else "HTTPS"
                throw UpdateException(Failure.INVALID_URL, "请输入有效的 $protocol 地址", error)
            }
            val usesPermittedScheme = uri.scheme.equals("https", ignoreCase = true) ||
                (allowHttp && uri.scheme.equals("http", ignoreCase = true))
            val validPort = uri.port == -1 || uri.port in 1..65535
            if (!usesPermittedScheme || uri.isOpaque || uri.host.isNullOrBlank() ||
                uri.rawUserInfo != null || uri.rawFragment != null || !validPort
            ) {
                val protocol = if (allowHttp) "HTTP 或 HTTPS" else "HTTPS"
                throw UpdateException(Failure.INVALID_URL, "地址必须使用 $protocol，且不能包含账号、密码或片段")
            }
            // toASCIIString percent-encodes non-ASCII characters, so URL receives a pure ASCII
            // string.
            return uri.toASCIIString()
        }

        /**
         * Returns Nothing, so the elvis calls above can use it as the value of the failing branch.
         */
        private fun invalid(message: String): Nothing =
            throw UpdateException(Failure.INVALID_MANIFEST, message)
    }
}
