/*
 * Keeps the state of one in-flight update install in private SharedPreferences through
 * UpdateInstallPendingStore, addressed by session id and nonce. markPending claims a request,
 * which may then be marked as awaiting confirmation and receive progress messages. The request
 * ends through recordResult or clearPending, and both also drop the saved confirmation intent.
 * Each change that the store reports as applied increments the changes counter so observers can
 * read the state again. reconcile settles a pending record when no broadcast arrived, either by
 * verifying the installed package or by expiring a session that has vanished.
 */
package com.welmevex.tv.updates

import android.content.Context
import com.welmevex.tv.WelmevexApplication
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

object UpdateInstallStatus {
    private const val NAME = "welmevex-update-install"
    /**
     * Only increments matter here: StateFlow skips equal values, so adding one guarantees a new
     * emission.
     */
    private val changeCounter = MutableStateFlow(0L)
    val changes: StateFlow<Long> = changeCounter

    private fun prefs(context: Context) =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    private fun store(context: Context) = UpdateInstallPendingStore(prefs(context))

    private fun changed() {
        changeCounter.update { it + 1L }
    }

    fun markPending(
        context: Context,
        session: Int,
        nonce: String,
        pkg: String,
        version: Long,
        signer: String,
    ): Boolean = store(context)
        .claim(session, nonce, pkg, version, signer)
        .also { if (it) changed() }

    fun matches(context: Context, session: Int, nonce: String): Boolean =
        store(context).matches(session, nonce)

    fun hasPending(context: Context): Boolean = store(context).hasPending()

    /**
     * With nothing pending, requestedAtMs falls back to 0 and persistedPending is false, and the
     * policy decides from those inputs.
     */
    fun canContinue(context: Context): Boolean {
        val pending = store(context).pending()
        return UpdateInstallConfirmationPolicy.canResume(
            persistedPending = pending != null,
            platformConfirmationActive = pending?.confirmationRequested == true,
            pendingExpired = UpdateInstallReconciliationPolicy.missingSessionExpired(
                requestedAtMs = pending?.requestedAtMs ?: 0L,
                nowMs = System.currentTimeMillis(),
            ),
        )
    }

    fun manualRecoveryReady(
        context: Context,
        session: Int,
        nonce: String,
        sessionExists: Boolean?,
    ): Boolean {
        val pending = store(context).pending() ?: return false
        // A session or nonce that differs from the stored pair means a stale request, so recovery
        // is refused.
        if (pending.request != session to nonce) return false
        return UpdateInstallReconciliationPolicy.canRestartMissingSession(
            sessionExists = sessionExists,
            requestedAtMs = pending.requestedAtMs,
            nowMs = System.currentTimeMillis(),
        )
    }

    /**
     * Worked example: a request made 30 s ago returns 90_000. One older than two minutes returns
     * 0, and no pending record also returns 0. A clock earlier than the request time returns the
     * full 120_000.
     */
    fun millisUntilManualRecovery(context: Context): Long {
        val requestedAtMs = store(context).pending()?.requestedAtMs ?: 0L
        val now = System.currentTimeMillis()
        if (requestedAtMs <= 0L) return 0L
        // Two-minute wait before a missing session may be restarted by hand.
        if (now < requestedAtMs) return 120_000L
        return (120_000L - (now - requestedAtMs))
            .coerceAtLeast(0L)
    }

    fun confirmationRequested(context: Context, session: Int, nonce: String): Boolean =
        store(context).requestConfirmation(session, nonce).also { if (it) changed() }

    fun pendingRequest(context: Context): Pair<Int, String>? =
        store(context).pendingRequest()

    fun reconcile(context: Context) {
        val pending = store(context).pending() ?: return
        // The installed app is checked first, so an update that landed without a delivered
        // broadcast is still recorded as a success.
        if (verifyInstalled(context, pending.session, pending.nonce)) {
            if (
                recordResult(
                    context,
                    pending.session,
                    pending.nonce,
                    true,
                    "Обновление установлено и проверено.",
                )
            ) {
                UpdateInstallConfirmationNotifications.dismiss(context, pending.session)
            }
            return
        }
        // Null here means the session state is unknown because the call threw, which is distinct
        // from false. Only a definite false can expire the record.
        val sessionExists = runCatching {
            context.packageManager.packageInstaller.getSessionInfo(pending.session) != null
        }.getOrNull()
        if (
            sessionExists == false &&
            UpdateInstallReconciliationPolicy.shouldExpireMissingSession(
                requestedAtMs = pending.requestedAtMs,
                nowMs = System.currentTimeMillis(),
                confirmationRequested = pending.confirmationRequested,
            ) &&
            recordResult(
                context,
                pending.session,
                pending.nonce,
                false,
                "Установка не завершена. Можно повторить установку обновления.",
            )
        ) {
            UpdateInstallConfirmationNotifications.dismiss(context, pending.session)
        }
    }

    fun message(context: Context): String? = store(context).message()

    fun lastResultSuccessful(context: Context): Boolean =
        store(context).lastResultSuccessful()

    fun clearCompletedResult(context: Context) {
        if (store(context).clearCompletedResult()) changed()
    }

    fun updateMessage(
        context: Context,
        session: Int,
        nonce: String,
        message: String,
    ): Boolean = store(context).setMessage(session, nonce, message).also { if (it) changed() }

    /**
     * The saved confirmation intent is dropped together with the record, so a later resume cannot
     * launch it for a finished session.
     */
    fun clearPending(context: Context, session: Int, nonce: String): Boolean =
        store(context).clear(session, nonce).also {
            if (it) {
                UpdateInstallPendingConfirmation.clear(session)
                changed()
            }
        }

    fun recordResult(
        context: Context,
        session: Int,
        nonce: String,
        success: Boolean,
        message: String,
    ): Boolean = store(context).complete(session, nonce, success, message).also {
        if (it) {
            UpdateInstallPendingConfirmation.clear(session)
            changed()
        }
    }

    /**
     * Returns false unless all of these hold: the pending pair matches, the expected package is
     * this app, the version is at least 1, the application is WelmevexApplication with updates
     * enabled, and installedIdentity returns without throwing. The signer set must equal exactly
     * the one stored signer, so an install carrying any extra certificate fails.
     */
    fun verifyInstalled(context: Context, session: Int, nonce: String): Boolean {
        val pending = store(context).pending()
            ?.takeIf { it.request == session to nonce }
            ?: return false
        val expectedPackage = pending.packageName
        val expectedSigner = pending.signer
        val expectedVersion = pending.version
        if (expectedPackage != context.packageName || expectedVersion < 1L) return false
        val application = context.applicationContext as? WelmevexApplication ?: return false
        if (!application.updateConfiguration.enabled) return false
        val installed = runCatching {
            application.updateDownloadRuntime.installedIdentity(expectedPackage)
        }.getOrNull() ?: return false
        return installed.versionCode == expectedVersion &&
            installed.signerCertificateSha256 == setOf(expectedSigner)
    }
}
