package com.welmevex.tv.ui.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A cancellable timeout watchdog.
 * `arm()` (re)starts a countdown of [timeoutMs]; if it isn't disarmed before the
 * countdown elapses, [onTimeout] fires. `arm()` while armed cancels and restarts
 * the countdown. `disarm()` cancels the countdown without firing. Only one
 * countdown is ever pending.
 */
internal class ResolveWatchdog(
    private val scope: CoroutineScope,
    private val timeoutMs: Long,
    private val onTimeout: () -> Unit
) {
    private var job: Job? = null

    fun arm() {
        // Cancelling first keeps a single pending countdown. A re-arm always restarts the full
        // timeoutMs.
        job?.cancel()
        job = scope.launch {
            delay(timeoutMs)
            onTimeout()
        }
    }

    /**
     * Clearing the job makes a later disarm or arm a no-op cancel.
     */
    fun disarm() {
        job?.cancel()
        job = null
    }
}
