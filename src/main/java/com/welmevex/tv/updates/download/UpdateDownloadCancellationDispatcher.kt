/*
 * Hands an update-download cancellation to a background coroutine that tries to persist it as
 * queued work, then finishes the broadcast's PendingResult at most once. Each enqueue call makes
 * up to two attempts, each waiting up to two seconds for the enqueue future, with a 150 ms pause
 * between them. If neither attempt succeeds, it logs an error. Optional test hooks can swap the
 * enqueue step and observe the outcome and the finish call.
 */
package com.welmevex.tv.updates.download

import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal object UpdateDownloadCancellationDispatcher {

    /**
     * The worst case is two timed-out attempts plus the pause, about 4.15 s before the receiver is
     * finished.
     */
    private const val ENQUEUE_ACK_TIMEOUT_MS = 2_000L
    private const val ENQUEUE_ATTEMPTS = 2
    /**
     * SupervisorJob keeps one failed launch from cancelling other pending enqueues.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile internal var enqueueForTest: ((Context, String, Long) -> Future<*>?)? = null
    @Volatile internal var onEnqueueResultForTest: ((Boolean) -> Unit)? = null
    @Volatile internal var onFinishedForTest: (() -> Unit)? = null

    fun enqueue(
        context: Context,
        operationId: String,
        generation: Long,
        pendingResult: BroadcastReceiver.PendingResult
    ) {
        // Shared by the coroutine's finally block and the outer catch so the pending result is
        // finished only once.
        val finished = AtomicBoolean(false)
        try {
            scope.launch {
                var persisted = false
                try {
                    repeat(ENQUEUE_ATTEMPTS) { attempt ->
                        if (!persisted) {
                            persisted = awaitCancellationEnqueue(ENQUEUE_ACK_TIMEOUT_MS) {
                                // If the hook is unset or returns null, the elvis falls through to
                                // the real WorkManager enqueue.
                                enqueueForTest?.invoke(context, operationId, generation)
                                    ?: enqueueCancellationWork(context, operationId, generation).result
                            }
                            // With two attempts, a failed attempt 0 waits 150 ms, while a failed
                            // attempt 1 does not, since 1 + 1 is not below 2.
                            if (!persisted && attempt + 1 < ENQUEUE_ATTEMPTS) {
                                delay(150L)
                            }
                        }
                    }
                    if (!persisted) {
                        Log.e(
                            "Welmevex",
                            "Update cancellation was not persisted; operation=$operationId generation=$generation"
                        )
                    }
                    // runCatching keeps a throwing hook from being reported as an interrupted
                    // enqueue.
                    runCatching { onEnqueueResultForTest?.invoke(persisted) }
                } catch (failure: Exception) {
                    Log.e(
                        "Welmevex",
                        "Update cancellation enqueue interrupted; operation=$operationId generation=$generation",
                        failure
                    )
                    runCatching { onEnqueueResultForTest?.invoke(false) }
                } finally {
                    finishOnce(finished, pendingResult)
                }
            }
        } catch (_: Exception) {
            // If launch itself throws, finishing here keeps the broadcast from staying pending.
            finishOnce(finished, pendingResult)
        }
    }

    private fun finishOnce(finished: AtomicBoolean, pendingResult: BroadcastReceiver.PendingResult) {
        if (finished.compareAndSet(false, true)) {
            pendingResult.finish()
            runCatching { onFinishedForTest?.invoke() }
        }
    }
}
