/*
 * Handles the audio-source probe result for one load and attempt. It ignores stale loads, keeps
 * the new sources only when the probe found some, logs the state and tries to start playback. When
 * nothing started, attempts 1 to 3 schedule another probe after a delay. From attempt 4 on, it
 * logs a diagnostic dump of the page's player object and fails the load with a terminal error.
 */
package com.welmevex.tv.ui.player

import android.util.Log
import kotlinx.coroutines.launch

internal class ProbePageSourcesCallback(
    private val holder: PlayerStateHolder,
    private val loadId: Long,
    private val retryAttempt: Int,
) : (String?) -> Unit {
    override fun invoke(resultJson: String?) {
        if (holder.loadGate.isStale(loadId)) {
            Log.d("Welmevex", "Stale page state ignored (load=$loadId, current=${holder.loadGate.currentLoadId})")
            return
        }
        val probe = parseWsSources(resultJson)
        // An empty probe leaves the previous sources and current label in place.
        if (probe.sources.isNotEmpty()) {
            holder.wsSources = probe.sources
            holder.wsCurrentLabel = probe.currentLabel
            Log.d("Welmevex", "WS sources probed: ${probe.sources.map { "${it.label}(${it.qualityUrls.keys.sorted()})" }}, current=${probe.currentLabel}")
        }
        holder.logLegacyPlayback(
            loadId,
            "sources",
            "attempt=$retryAttempt qualities=${holder.qualityUrls.keys.sorted()} audioSources=${holder.wsSources.size} exoPresent=${holder.exoPlayer != null}",
        )
        // maybeStartExoPlayer also returns true when a stream already started or a handoff is
        // pending, so this branch covers both cases.
        if (holder.maybeStartExoPlayer(loadId)) return
        if (!holder.streamStarted) {
            // Attempts 1, 2 and 3 each schedule another probe, so a load gets at most four probes
            // about 2 s apart.
            if (retryAttempt <= 3) {
                Log.w("Welmevex", "Quality maps empty (retry $retryAttempt)")
                holder.coroutineScope.launch {
                    holder.retryProbePageSources(loadId, retryAttempt)
                }
            } else {
                Log.e("Welmevex", "Quality maps empty after 3 retries (load=$loadId)")
                // Diagnostic: dump the page's player object
                holder.controller.evaluate("""
                    (function(){
                        try{
                            var p = window.player || (document.querySelector('iframe') && document.querySelector('iframe').contentWindow && document.querySelector('iframe').contentWindow.player) || null;
                            if (!p) return JSON.stringify({ error: "no player" });
                            var keys = [];
                            for (var k in p) { keys.push(k); }
                            return JSON.stringify({
                                keys: keys.slice(0, 50),
                                curSrc: (p.currentSource ? JSON.stringify(p.currentSource).slice(0, 300) : null),
                                wsLen: (p._wsHlsSource ? p._wsHlsSource.length : 0),
                                wsSample: (p._wsHlsSource && p._wsHlsSource[0] ? JSON.stringify(p._wsHlsSource[0]).slice(0, 300) : null)
                            });
                        }catch(e){ return JSON.stringify({ error: "" + e }); }
                    })()
                """.trimIndent()) { diag ->
                    Log.w("Welmevex", "Empty sources raw probe diag: ${diag?.take(1500)}")
                }
                // The diagnostic script's result is only logged; the failure path runs at once
                // without waiting for it.
                holder.resolveWatchdog.disarm()
                holder.loadGate.onError(loadId)
                holder.resolveBusy = false
                holder.playbackIntent.cancelSourceReload()
                holder.applyRecovery(PlaybackRecoveryEvent.TerminalFailure(
                    "Не удалось загрузить видео: источники пусты. Нажмите «Повторить»."
                ))
            }
        }
    }
}
