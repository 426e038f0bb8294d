/*
 * Drives UpdateInstallResultReceiver.onReceive directly with PackageInstaller status intents for a
 * single session, and checks the expiry rule of UpdateInstallReconciliationPolicy with fixed
 * times. The first test is one sequence over the pending state that UpdateInstallStatus keeps:
 * mark pending, receive a confirmation request while the app is hidden, then receive a success
 * report. The second test only compares timestamps and touches no shared state.
 */
package com.welmevex.tv.updates

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The result receiver's decisions on the answers Android sends after a commit, beyond the start's (UpdateShellTest). */
@RunWith(RobolectricTestRunner::class)
class UpdateInstallDecisionTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Builds the intent with the same session id and nonce that markPending records; extra adds
     * fields such as EXTRA_INTENT. The receiver is called directly, with no broadcast delivery
     * involved.
     */
    private fun result(status: Int, extra: Intent.() -> Unit = {}) =
        UpdateInstallResultReceiver().onReceive(
            context,
            Intent(UpdateInstallResultReceiver.ACTION_RESULT)
                .putExtra(UpdateInstallResultReceiver.EXTRA_SESSION, SESSION)
                .putExtra(UpdateInstallResultReceiver.EXTRA_NONCE, NONCE)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .apply(extra),
        )

    @Test
    fun confirmationInBackgroundGoesToNotificationAndUnverifiedSuccessIsAFailure() {
        // Marks session 5 pending for this app's own package at version 12; canContinue stays
        // false until Android asks for confirmation.
        assertTrue(UpdateInstallStatus.markPending(context, SESSION, NONCE, context.packageName, 12, "ab".repeat(32)))
        assertFalse(UpdateInstallStatus.canContinue(context))
        // With the app hidden, the confirmation request must end up as a notification.
        UpdateInstallVisibility.setAppVisible(false)
        result(PackageInstaller.STATUS_PENDING_USER_ACTION) {
            putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL"))
        }
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Exactly one notification is posted, and from then on the install can continue.
        assertEquals(1, notifications.allNotifications.size)
        assertTrue(UpdateInstallStatus.canContinue(context))
        // Android reports success, but the installed app is not the signed version: not recorded as installed.
        result(PackageInstaller.STATUS_SUCCESS)
        // After the success report the pending mark is cleared, the result is not successful, and
        // the notification is removed.
        assertFalse(UpdateInstallStatus.hasPending(context))
        assertFalse(UpdateInstallStatus.lastResultSuccessful(context))
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun missingSessionExpiresAfterTwoMinutesUnlessAndroidAskedForConfirmation() {
        // With the request at 1 000 000 ms, three minutes later is past the limit when no
        // confirmation was requested. With a confirmation request it is not past the limit, but 86
        // 400 000 ms (24 h) later is.
        val requestedAt = 1_000_000L
        val threeMinutesLater = requestedAt + 3 * 60_000L
        assertTrue(UpdateInstallReconciliationPolicy.shouldExpireMissingSession(requestedAt, threeMinutesLater, false))
        assertFalse(UpdateInstallReconciliationPolicy.shouldExpireMissingSession(requestedAt, threeMinutesLater, true))
        assertTrue(UpdateInstallReconciliationPolicy.shouldExpireMissingSession(requestedAt, requestedAt + 86_400_000L, true))
    }

    private companion object {
        const val SESSION = 5
        const val NONCE = "nonce-5"
    }
}
