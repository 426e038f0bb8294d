/*
 * Receives the cancel-download broadcast, checks its action and extras, and hands valid requests
 * to UpdateDownloadCancellationDispatcher together with a goAsync PendingResult. Any invalid
 * intent returns early without calling goAsync.
 */
package com.welmevex.tv.updates.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

internal class UpdateDownloadCancelReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val operationConstructed = SystemClock.elapsedRealtime()
        if (intent.action != ACTION_CANCEL) return
        val operationId = intent.getStringExtra(EXTRA_OPERATION_ID) ?: return
        val generation = intent.getLongExtra(EXTRA_GENERATION, -1L)
        // The operation id must be exactly 36 characters of lowercase hex digits and hyphens. A
        // missing generation defaults to -1 and is rejected, as is 0.
        if (!OPERATION_ID.matches(operationId) || generation <= 0L) return
        val pending = goAsync()
        UpdateDownloadCancellationDispatcher.enqueue(
            context.applicationContext,
            operationId,
            generation,
            pending,
        )
        // runCatching keeps a throwing test hook from escaping onReceive after the work has
        // already been enqueued.
        runCatching {
            onReceiveDurationForTest?.invoke(SystemClock.elapsedRealtime() - operationConstructed)
        }
    }

    companion object {
        const val ACTION_CANCEL: String =
            "com.welmevex.tv.updates.CANCEL_DOWNLOAD"

        const val EXTRA_OPERATION_ID: String = "operation_id"

        const val EXTRA_GENERATION: String = "operation_generation"

        /**
         * Volatile lets a hook set from a test thread be seen on the thread that runs onReceive.
         */
        @Volatile
        internal var onReceiveDurationForTest: ((Long) -> Unit)? = null

        private val OPERATION_ID = Regex("[0-9a-f-]{36}")
    }
}
