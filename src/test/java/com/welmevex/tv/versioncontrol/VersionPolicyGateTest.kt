package com.welmevex.tv.versioncontrol

import androidx.test.core.app.ApplicationProvider
import com.welmevex.tv.BuildConfig
import com.welmevex.tv.WelmevexApplication
import com.welmevex.tv.updates.UpdateServerRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VersionPolicyGateTest {
    private val now = System.currentTimeMillis() / 1000
    private val app: WelmevexApplication get() = ApplicationProvider.getApplicationContext()

    @get:Rule
    val standIn = UpdateServerRule { app.packageName }
    private val server get() = standIn.server

    // The controller AppRoot makes and starts; the result is the snapshot VersionUpdateGate is shown for.
    private fun checked(): VersionCheckSnapshot {
        val controller = createAppVersionPolicyController(app)
        controller.check()
        return runBlocking {
            // first suspends until a status in DONE appears; withTimeout fails the test after 20
            // s.
            withTimeout(20_000) { controller.state.first { it.status in DONE } }
        }.also { controller.close() }
    }

    /**
     * The policy is valid from a minute ago for one day; the return value is the signed bytes.
     */
    private fun publishMinimum(minimum: Long) =
        server.publishPolicy(minimum, "Установите новую версию", now - 60, now + 86_400)

    @Test
    fun minimumAboveInstalledVersionBlocksAndBelowLetsThrough() {
        // One above the installed version code blocks, and one below gives COMPATIBLE.
        publishMinimum(BuildConfig.VERSION_CODE + 1L)
        val blocked = checked()
        assertTrue(blocked.updateRequired)
        assertEquals(BuildConfig.VERSION_CODE + 1L, blocked.policy?.minimumVersionCode)
        publishMinimum(BuildConfig.VERSION_CODE - 1L)
        assertEquals(VersionCheckStatus.COMPATIBLE, checked().status)
    }

    @Test
    fun policyThatFailsVerificationLetsTheAppGoOn() {
        val minimum = BuildConfig.VERSION_CODE + 1L
        val signed = String(publishMinimum(minimum), Charsets.UTF_8)
        // Raising the minimum by one after signing makes verification fail.
        val altered = signed.replace("\"minimumVersionCode\":$minimum", "\"minimumVersionCode\":${minimum + 1}")
        server.putFile("version-policy.json", altered.toByteArray())
        val snapshot = checked()
        assertEquals(VersionCheckStatus.UNAVAILABLE, snapshot.status)
        assertFalse(snapshot.updateRequired)
    }

    private companion object {
        /**
         * The statuses that end a check.
         */
        val DONE = setOf(VersionCheckStatus.COMPATIBLE, VersionCheckStatus.UPDATE_REQUIRED, VersionCheckStatus.UNAVAILABLE)
    }
}
