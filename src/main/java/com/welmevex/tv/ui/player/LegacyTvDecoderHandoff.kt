/*
 * Hands playback over to a new source on older TV devices. It first releases the current media,
 * waits a fixed settle delay, then prepares the new source at a stored position. A single pending
 * request holds the load id, target position and prepare callback. Each step checks that this is
 * still the pending request and that its load is current and loading; otherwise it cancels. While
 * the app is in the background, preparation waits and resumes through setForeground(true) once the
 * request has settled.
 */
package com.welmevex.tv.ui.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class LegacyTvDecoderHandoff(
    private val scope: CoroutineScope,
    private val loads: PlayerLoadGate,
    private val access: PlaybackSourceGate
) {
    private class Pending(
        val loadId: Long,
        var positionMs: Long,
        val prepare: (Long) -> Unit,
        var acknowledged: Boolean = false,
        var settled: Boolean = false
    )

    private var pending: Pending? = null
    private var settleJob: Job? = null
    private var foreground = true

    fun isPending(loadId: Long): Boolean =
        pending?.loadId == loadId

    fun pendingPositionMs(loadId: Long): Long? =
        pending
            ?.takeIf { it.loadId == loadId }
            ?.positionMs

    /**
     * Updates the target position of a pending handoff, clamped to zero, and fails if its load is
     * no longer current and loading.
     */
    fun seekPendingTo(positionMs: Long): Boolean {
        val request = pending ?: return false
        if (!loads.isCurrent(request.loadId) ||
            !loads.isLoading
        ) {
            return false
        }
        request.positionMs = positionMs.coerceAtLeast(0L)
        return true
    }

    fun setForeground(value: Boolean) {
        foreground = value
        if (value) {
            pending?.takeIf { it.settled }?.let(::prepareWhenCurrent)
        }
    }

    fun start(
        loadId: Long,
        releaseMedia: ((Boolean) -> Unit) -> Unit,
        prepare: (Long) -> Unit,
        onReleaseFailure: () -> Unit,
        initialPositionMs: Long = 0L
    ): Boolean {
        if (!loads.isCurrent(loadId) || !loads.isLoading) return false
        // A repeated start for the same load reuses the existing handoff.
        if (isPending(loadId)) return true
        return access.execute(PlaybackSourceAction.INITIAL_STREAM, false) {
            // Drops any earlier handoff before replacing it.
            cancel()
            val request = Pending(
                loadId = loadId,
                positionMs = initialPositionMs.coerceAtLeast(0L),
                prepare = prepare
            )
            pending = request
            releaseMedia { released ->
                if (pending !== request || request.acknowledged) return@releaseMedia
                if (!loads.isCurrent(loadId) || !loads.isLoading) {
                    cancel()
                    return@releaseMedia
                }
                request.acknowledged = true
                // A failed release clears the request without preparing.
                if (!released) {
                    pending = null
                    onReleaseFailure()
                    return@releaseMedia
                }
                // Prepare the new source only after a short settle delay following the release.
                settleJob = scope.launch {
                    delay(HANDOFF_SETTLE_DELAY_MS)
                    if (pending !== request) return@launch
                    request.settled = true
                    prepareWhenCurrent(request)
                }
            }
            true
        }
    }

    private fun prepareWhenCurrent(request: Pending) {
        if (pending !== request) return
        if (!loads.isCurrent(request.loadId) || !loads.isLoading) {
            cancel()
            return
        }
        // In the background the request stays pending with settled set, so setForeground(true) can
        // prepare it later.
        if (!foreground) return
        // Cleared before preparing so that this request prepares only once.
        pending = null
        access.execute(PlaybackSourceAction.INITIAL_STREAM, Unit) {
            request.prepare(request.positionMs)
        }
    }

    fun cancel() {
        pending = null
        settleJob?.cancel()
        settleJob = null
    }

    private companion object {
        const val HANDOFF_SETTLE_DELAY_MS = 400L
    }
}
