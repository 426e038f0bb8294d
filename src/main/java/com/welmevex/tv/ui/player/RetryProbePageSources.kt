/*
 * Waits 2 s, then probes again with the next attempt number unless the load went stale or a stream
 * started.
 */
package com.welmevex.tv.ui.player

import kotlinx.coroutines.delay

internal suspend fun PlayerStateHolder.retryProbePageSources(loadId: Long, retryAttempt: Int) {
    delay(2000)
    if (loadGate.isStale(loadId)) return
    if (streamStarted) return
    probePageSources(loadId = loadId, retryAttempt = retryAttempt + 1)
}
