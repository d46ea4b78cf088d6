/*
 * Feeds hand-built update manifests through the parse and check methods of
 * EasyPlayUpdateRepository. parse throws an UpdateException that carries a typed Failure for a
 * wrong schema, package, channel, malformed JSON, bad version or non-https download URL. check
 * then picks update available, up to date or incompatible from the version code and minSdk.
 */
package com.evvelin.xcertplay.legacy

import com.evvelin.xcertplay.legacy.EasyPlayUpdateRepository.CheckResult
import com.evvelin.xcertplay.legacy.EasyPlayUpdateRepository.Failure
import com.evvelin.xcertplay.legacy.EasyPlayUpdateRepository.UpdateException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EasyPlayUpdateRepositoryTest {
    private val repository = EasyPlayUpdateRepository()

    /**
     * The defaults describe a valid manifest for this build, and each test changes one field to
     * see which Failure it gives.
     */
    private fun manifest(
        versionCode: Int = 46,
        minSdk: Int = 19,
        schema: Int = 1,
        packageName: String = BuildConfig.APPLICATION_ID,
        channel: String = BuildConfig.RELEASE_CHANNEL,
    ) = """{"schemaVersion":$schema,"packageName":"$packageName","channel":"$channel",
        "latest":{"versionCode":$versionCode,"versionName":"v$versionCode","minSdk":$minSdk,
        "downloadUrl":"https://example.test/app.apk","notesHtml":"<p>notes</p>"}}"""

    /**
     * Returns the Failure from the UpdateException that parse throws, and fails the test if the
     * manifest is accepted.
     */
    private fun failure(json: String): Failure =
        try {
            repository.parse(json)
            throw AssertionError("accepted: $json")
        } catch (error: UpdateException) {
            error.failure
        }

    @Test
    fun checkComparesVersionCodeThenMinSdk() {
        val installed = BuildConfig.VERSION_CODE
        val newer = repository.parse(manifest(versionCode = installed + 1))
        assertTrue(repository.check(newer, installed, 35) is CheckResult.UpdateAvailable)
        val same = repository.parse(manifest(versionCode = installed, minSdk = 99))
        // An equal version code counts as up to date even with minSdk 99, so minSdk is only
        // weighed for a newer version.
        assertTrue(repository.check(same, installed, 35) is CheckResult.UpToDate)
        val tooNew = repository.parse(manifest(versionCode = installed + 1, minSdk = 30))
        // A newer version that needs SDK 30 on an SDK 29 car is incompatible rather than offered.
        assertTrue(repository.check(tooNew, installed, 29) is CheckResult.Incompatible)
    }

    @Test
    fun parseRejectsForeignOrMalformedManifests() {
        assertEquals(Failure.UNSUPPORTED_SCHEMA, failure(manifest(schema = 2)))
        assertEquals(Failure.PACKAGE_MISMATCH, failure(manifest(packageName = "other.app")))
        assertEquals(Failure.CHANNEL_MISMATCH, failure(manifest(channel = "other")))
        assertEquals(Failure.INVALID_MANIFEST, failure(manifest() + "x"))
        assertEquals(Failure.INVALID_MANIFEST, failure(manifest(versionCode = 0)))
        assertEquals(Failure.INVALID_URL, failure(manifest().replace("https://example.test", "ftp://example.test")))
    }
}
