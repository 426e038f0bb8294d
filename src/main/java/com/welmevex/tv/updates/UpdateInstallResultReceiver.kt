/*
 * Handles the install result broadcasts that PackageInstaller sends for an update session, and
 * drops any whose action differs or whose session and nonce do not match the pending record in
 * UpdateInstallStatus. On success it checks the installed version and signer again before it
 * records the outcome. On a pending user action it stores the platform confirmation intent, then
 * launches it, posts a notification, or leaves a message asking the user to resume. Any other
 * status is recorded as a failure, and the confirmation notification is dismissed only when
 * recordResult reports that it changed the record.
 */
package com.welmevex.tv.updates

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Parcelable

class UpdateInstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_RESULT) return
        // A missing session extra becomes -1 and is passed to matches unchanged.
        val session = intent.getIntExtra(EXTRA_SESSION, -1)
        val nonce = intent.getStringExtra(EXTRA_NONCE) ?: return
        if (!UpdateInstallStatus.matches(context, session, nonce)) return
        // A broadcast with no status extra defaults to STATUS_FAILURE and ends in the failure
        // branch.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> {
                // The platform's success status alone is not enough: verifyInstalled compares the
                // installed version and signer with the values stored by markPending.
                val verified = UpdateInstallStatus.verifyInstalled(context, session, nonce)
                if (
                    UpdateInstallStatus.recordResult(
                        context = context,
                        session = session,
                        nonce = nonce,
                        success = verified,
                        message = if (verified) {
                            "Обновление установлено и проверено."
                        } else {
                            "Android сообщил об установке, но версия или подпись не совпали. Проверьте приложение."
                        },
                    )
                ) {
                    UpdateInstallConfirmationNotifications.dismiss(context, session)
                }
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The store must accept marking this request as awaiting confirmation, otherwise
                // the broadcast is ignored.
                if (!UpdateInstallStatus.confirmationRequested(context, session, nonce)) return
                // API 33 and later use the typed getParcelableExtra, while older releases use the
                // deprecated untyped form with a safe cast to Intent.
                val confirmation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Parcelable>(Intent.EXTRA_INTENT) as? Intent
                }
                if (confirmation == null) {
                    UpdateInstallStatus.updateMessage(
                        context = context,
                        session = session,
                        nonce = nonce,
                        message = "Android ожидает подтверждения, но окно недоступно. Откройте настройки приложения и нажмите «Продолжить установку».",
                    )
                    return
                }
                // The request is checked again so that a confirmation is not saved or launched for
                // a record that is no longer pending.
                if (!UpdateInstallStatus.matches(context, session, nonce)) return
                // NEW_TASK is required because startActivity is called from a receiver context
                // rather than an activity.
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The intent is kept per session so the user can resume later. It is removed by
                // recordResult or clearPending.
                UpdateInstallPendingConfirmation.save(session, nonce, confirmation)
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val route = UpdateInstallConfirmationPolicy.choose(
                    appVisible = UpdateInstallVisibility.appVisible,
                    notificationsEnabled = manager.areNotificationsEnabled(),
                )
                // A foreground launch counts only if startActivity does not throw. For example, if
                // the route is OPEN_IN_FOREGROUND and the launch fails, the next branch still
                // tries a notification, because the route is not DEFER_TO_APP.
                if (
                    route == UpdateInstallConfirmationPolicy.Route.OPEN_IN_FOREGROUND &&
                    runCatching { context.startActivity(confirmation) }.isSuccess
                ) {
                    UpdateInstallStatus.updateMessage(
                        context,
                        session,
                        nonce,
                        "Подтвердите установку в системном окне Android.",
                    )
                } else if (
                    route != UpdateInstallConfirmationPolicy.Route.DEFER_TO_APP &&
                    UpdateInstallConfirmationNotifications.show(context, session, confirmation)
                ) {
                    UpdateInstallStatus.updateMessage(
                        context,
                        session,
                        nonce,
                        "Android ожидает подтверждения. Откройте уведомление «Установить обновление».",
                    )
                } else {
                    // This branch is reached for DEFER_TO_APP, or when posting the notification
                    // fails.
                    UpdateInstallStatus.updateMessage(
                        context,
                        session,
                        nonce,
                        "Android ожидает подтверждения. Вернитесь в настройки приложения и нажмите «Продолжить установку».",
                    )
                }
            }
            else -> {
                if (
                    UpdateInstallStatus.recordResult(
                        context = context,
                        session = session,
                        nonce = nonce,
                        success = false,
                        message = "Android не установил обновление. Проверьте разрешение и повторите попытку.",
                    )
                ) {
                    UpdateInstallConfirmationNotifications.dismiss(context, session)
                }
            }
        }
    }

    companion object {
        const val ACTION_RESULT = "com.welmevex.tv.updates.INSTALL_RESULT"
        const val EXTRA_SESSION = "install_session"
        const val EXTRA_NONCE = "install_nonce"
    }
}
