/*
 * Installs in-app self-updates through Android's PackageInstaller and returns a user-facing
 * message for every outcome. install checks settings and permissions, then works inside
 * repository.withVerifiedArtifact: it re-checks the installed package, streams the verified APK
 * into a new session, records a pending entry under the session id and a random nonce, and commits
 * with a broadcast callback. continuePending resumes a recorded pending install, either by
 * relaunching the saved confirmation intent or, once Android's session is gone and recovery is
 * allowed, by revalidating the artifact and installing again. UpdateInstallStatus holds the state
 * shared between the two paths, keyed by the session id and nonce pair.
 */
package com.welmevex.tv.updates

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.welmevex.tv.WelmevexApplication
import com.welmevex.tv.updates.download.UpdateDownloadRepository
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateInstaller(
    private val activity: Activity,
    private val repository: UpdateDownloadRepository,
) {
    /**
     * The cast fails at construction if the application object is not a WelmevexApplication.
     */
    private val app = activity.applicationContext as WelmevexApplication

    suspend fun continuePending(operationId: String?): String {
        // Reconciling first makes pendingRequest and the checks below read current state; pending
        // is the session id and nonce pair.
        UpdateInstallStatus.reconcile(app)
        val pending = UpdateInstallStatus.pendingRequest(app)
            ?: return "Системная установка больше не ожидает подтверждения."
        if (!UpdateInstallStatus.canContinue(app)) {
            return "Android ещё обрабатывает APK. Дождитесь системного запроса подтверждения."
        }
        // A saved confirmation intent is relaunched as is; if startActivity throws, the user gets
        // a retryable message and the stored message is left unchanged.
        UpdateInstallPendingConfirmation.get(pending.first, pending.second)?.let { confirmationIntent ->
            return runCatching {
                activity.startActivity(confirmationIntent)
            }.fold(
                onSuccess = {
                    UpdateInstallStatus.updateMessage(
                        app,
                        pending.first,
                        pending.second,
                        "Подтвердите установку в системном окне Android.",
                    )
                    "Подтвердите установку в системном окне Android."
                },
                onFailure = { "Android не открыл подтверждение. Можно попробовать ещё раз." },
            )
        }
        val packageInstaller = app.packageManager.packageInstaller
        // A null here means getSessionInfo threw, which is kept apart from the false case where
        // the session no longer exists.
        val sessionExists = withContext(Dispatchers.IO) {
            runCatching { packageInstaller.getSessionInfo(pending.first) != null }.getOrNull()
        }
        if (sessionExists == true) {
            return "Android всё ещё обрабатывает установку. Проверьте системное окно или уведомление об обновлении."
        }
        if (sessionExists == null) {
            return "Не удалось проверить системную установку. Повторите попытку позже."
        }
        // Even with the session gone, recovery waits until UpdateInstallStatus allows it.
        if (!UpdateInstallStatus.manualRecoveryReady(app, pending.first, pending.second, sessionExists)) {
            return "Ожидаем ответ Android после установки. Повторите попытку через две минуты."
        }
        // Without an operation id there is no artifact to install again from.
        if (operationId == null) {
            return "Ожидающая установка не восстановлена. Дождитесь ответа Android или повторите проверку APK."
        }
        repository.revalidateVerifiedArtifact(operationId)
            ?: return "Ожидающая установка не восстановлена. Дождитесь ответа Android или повторите проверку APK."
        // Revalidation suspends, so the pair is compared again to catch a change made meanwhile.
        if (UpdateInstallStatus.pendingRequest(app) != pending) {
            return "Состояние установки изменилось. Обновите экран."
        }
        // If the target version is already installed, success is recorded instead of installing a
        // second time.
        if (UpdateInstallStatus.verifyInstalled(app, pending.first, pending.second)) {
            UpdateInstallStatus.recordResult(
                app,
                pending.first,
                pending.second,
                true,
                "Обновление установлено и проверено.",
            )
            return "Обновление установлено и проверено."
        }
        // The record must be cleared before calling install, which refuses while any install is
        // pending; false means the record no longer matches this pair.
        if (!UpdateInstallStatus.clearPending(app, pending.first, pending.second)) {
            return "Состояние установки изменилось. Обновите экран."
        }
        UpdateInstallConfirmationNotifications.dismiss(app, pending.first)
        return install(operationId)
    }

    suspend fun install(operationId: String): String {
        if (!app.updateConfiguration.enabled) {
            return "Обновления пока не настроены."
        }
        // Only one install may be pending at a time.
        if (UpdateInstallStatus.hasPending(app)) {
            return "Установка уже ожидает подтверждения Android."
        }
        // Without install permission, the settings page for this package is opened if it resolves,
        // and the user must press install again.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            val settings = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}"),
            )
            if (settings.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(settings)
            } else {
                return "Установка из приложения недоступна на этом устройстве."
            }
            return "Разрешите установку обновлений для приложения в настройках Android, затем снова нажмите «Установить»."
        }

        // A null result from withVerifiedArtifact becomes the final fallback message.
        return repository.withVerifiedArtifact(operationId) { artifact ->
            withContext(Dispatchers.IO) {
                val runtime = app.updateDownloadRuntime
                val identity = runtime.installedIdentity(artifact.packageName)
                // Only self-updates pass: the signer set must be exactly the artifact's one
                // signer, and the version must be strictly higher, so installed 42 against
                // artifact 42 is rejected while 43 passes.
                if (
                    artifact.packageName != app.packageName ||
                    identity.signerCertificateSha256 != setOf(artifact.signerCertificateSha256) ||
                    identity.versionCode >= artifact.versionCode
                ) {
                    error("Installed package changed")
                }
                val installer = app.packageManager.packageInstaller
                // On API 31 and later the session requires user action, so Android always asks for
                // confirmation.
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                    setAppPackageName(artifact.packageName)
                    setSize(artifact.sizeBytes)
                    setInstallReason(PackageManager.INSTALL_REASON_USER)
                    if (Build.VERSION.SDK_INT >= 31) {
                        setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
                    }
                }
                val sessionId = installer.createSession(params)
                // A fresh nonce per attempt ties the callback and the pending record to this
                // attempt only.
                val nonce = UUID.randomUUID().toString()
                var committed = false
                try {
                    installer.openSession(sessionId).use { session ->
                        artifact.privateFile.inputStream().use { input ->
                            session.openWrite("base.apk", 0, artifact.sizeBytes).use { output ->
                                UpdateInstallPayload.copyVerified(
                                    input,
                                    output,
                                    artifact.sizeBytes,
                                    artifact.sha256,
                                )
                                session.fsync(output)
                            }
                        }
                        // Comparing the whole identity again catches any install or update of the
                        // package during the copy.
                        if (runtime.installedIdentity(artifact.packageName) != identity) {
                            error("Package changed during install preparation")
                        }
                        if (!UpdateInstallStatus.markPending(
                                app,
                                sessionId,
                                nonce,
                                artifact.packageName,
                                artifact.versionCode,
                                artifact.signerCertificateSha256,
                            )
                        ) {
                            // This early return leaves committed false, so the finally block
                            // abandons the session.
                            return@withContext "Установка уже ожидает подтверждения Android."
                        }
                        // The data URI is unique per session and nonce, which keeps each attempt's
                        // PendingIntent separate; the request code is the session id.
                        val callback = Intent(app, UpdateInstallResultReceiver::class.java).apply {
                            action = "com.welmevex.tv.updates.INSTALL_RESULT"
                            data = Uri.parse("welmevex-update://install/$sessionId/$nonce")
                            putExtra("install_session", sessionId)
                            putExtra("install_nonce", nonce)
                        }
                        val pending = PendingIntent.getBroadcast(
                            app,
                            sessionId,
                            callback,
                            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                        )
                        session.commit(pending.intentSender)
                        // This is set only after commit returns, so a commit that throws still
                        // triggers cleanup.
                        committed = true
                    }
                } finally {
                    // Drop the session and its pending record unless the commit went through.
                    if (!committed) {
                        // The abandon is wrapped so a failure there cannot hide the exception that
                        // led here.
                        runCatching { installer.abandonSession(sessionId) }
                        UpdateInstallStatus.clearPending(app, sessionId, nonce)
                    }
                }
                "Запущена системная установка. Подтвердите обновление в Android."
            }
        } ?: "APK больше недоступен или не прошёл повторную проверку. Проверьте обновления заново."
    }
}
