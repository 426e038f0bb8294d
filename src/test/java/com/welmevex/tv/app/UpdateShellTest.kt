/*
 * Drives the app through AppStart as a user would and checks the Settings update flow from start
 * to finish: checking for a newer release, downloading it, verifying the APK and handing it to the
 * package installer. Each test goes through startAndFindRelease12, which confirms the starting
 * state, lets the test publish release 12 in its own way, and then taps check and download. Each
 * test then asserts on on-screen texts, the activity that was started, or the stored download
 * record. Texts are awaited with a timeout because downloading and verifying do not finish at
 * once.
 */
package com.welmevex.tv.app

import android.content.pm.PackageInstaller
import androidx.test.core.app.ApplicationProvider
import com.welmevex.stubs.updates.ReleaseKey
import com.welmevex.tv.WelmevexApplication
import com.welmevex.tv.updates.download.UpdateDownloadRecordStore
import com.welmevex.tv.updates.download.UpdateDownloadRepository
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Updates from the start: Settings checks the update server stand-in, as the installed app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UpdateShellTest {
    private val context = ApplicationProvider.getApplicationContext<WelmevexApplication>()
    private val app = AppStart(screenshots = File("target/screenshots/UpdateShellTest"))

    @After
    fun close() = app.close()

    /**
     * The failure message lists the texts currently shown, so a timeout reports what the screen
     * held instead of only false.
     */
    private fun assertShows(text: String, timeoutMs: Long = 20_000) {
        val ok = app.waitForText(text, timeoutMs)
        assertTrue("\"$text\" in ${app.texts()}", ok)
    }

    /**
     * Order matters here. The up-to-date text must be seen before publish runs, so the first check
     * ran with no newer release. Publishing, the throughput setting and the check tap then follow
     * in that order.
     */
    private fun startAndFindRelease12(publish: () -> Unit) {
        app.launch()
        assertShows("Установлена актуальная версия приложения.")
        publish()
        // Limits artifact delivery to 1 MiB per second (1024 × 1024 bytes).
        app.updates.artifactBytesPerSecond = 1024L * 1024
        app.step("tap:Проверить обновления")
        assertShows("Доступна версия 1.0.12 (12).")
        app.step("tap:Скачать обновление")
    }

    @Test
    fun newerReleaseIsOfferedDownloadedVerifiedAndItsInstallCommitted() {
        startAndFindRelease12 { app.step("release:12") }
        assertShows("Загружено")
        assertShows("APK проверен.")
        app.step("tap:Установить обновление")
        // The session was committed and Android's answer reached the app's result receiver,
        // which opened the system's confirmation.
        assertShows("Подтвердите установку в системном окне Android.")
        // The committed session's confirmation intent must be the next activity start recorded on
        // the application context.
        assertEquals(PackageInstaller.ACTION_CONFIRM_INSTALL, shadowOf(context).nextStartedActivity?.action)
        app.screenshot()
    }

    @Test
    fun downloadedReleaseIsStillOfferedForInstallAfterTheSystemEndsTheProcess() {
        startAndFindRelease12 { app.step("release:12") }
        assertShows("APK проверен.")
        // The restart step ends the process, so the verified state shown afterwards must come from
        // stored data and not from memory.
        app.step("restart")
        assertShows("APK проверен.")
    }

    @Test
    fun releaseSignedByAnotherCertificateIsRejected() {
        // Signs build 12 with a ReleaseKey named other instead of using the release step, so
        // verification must fail on the signer.
        startAndFindRelease12 { app.updates.publishBuiltRelease(12, "1.0.12", signedBy = ReleaseKey("other")) }
        assertShows("APK отклонён: версия, подпись или содержимое не соответствуют проверенному выпуску.")
        // single() also fails unless exactly one download record was written.
        val record = UpdateDownloadRecordStore(UpdateDownloadRepository.downloadDirectory(context)).readAll().single()
        assertEquals("SIGNER_MISMATCH", record.failureReason)
    }
}
