/*
 * Posts and cancels a high-importance notification, keyed by tag plus installer session id, whose
 * tap launches Android's install confirmation intent. Both calls swallow any exception, so a
 * caller learns about failure only through show's Boolean.
 */
package com.welmevex.tv.updates

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/** The "Установить обновление" notification that opens Android's install confirmation. */
object UpdateInstallConfirmationNotifications {
    private const val CHANNEL_ID = "welmevex_update_install"
    /**
     * The tag together with the session id identifies the notification, so dismiss with the same
     * session removes exactly the one that show posted.
     */
    private const val TAG = "welmevex-update-install"

    /** Returns false when notifications are off or posting fails. */
    fun show(context: Context, session: Int, confirmation: Intent): Boolean = runCatching {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // When notifications are disabled, show returns false before any channel is created.
        if (!manager.areNotificationsEnabled()) return@runCatching false
        // An existing channel with this id is reused, so calling this on every show is allowed.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Установка обновления", NotificationManager.IMPORTANCE_HIGH),
        )
        // Using the session as the request code keeps PendingIntents for different sessions apart.
        // FLAG_UPDATE_CURRENT refreshes the intent for a repeated session, and an explicit
        // mutability flag is required on newer Android.
        val open = PendingIntent.getActivity(
            context, session, confirmation, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Установить обновление")
            .setContentText("Android ожидает подтверждения установки.")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        manager.notify(TAG, session, notification)
        true
    }.getOrDefault(false)

    /**
     * Failures are ignored, and cancelling a session with no notification posted does nothing.
     */
    fun dismiss(context: Context, session: Int) {
        runCatching {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(TAG, session)
        }
    }
}
