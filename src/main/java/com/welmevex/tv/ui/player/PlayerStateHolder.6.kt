package com.welmevex.tv.ui.player

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.welmevex.tv.data.stream.WebViewStreamResolver
import com.welmevex.tv.data.stream.matchTranslationByUrl
import com.welmevex.tv.data.stream.readQueryParam
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PlayerStateHolder(
    private val coroutineScope: CoroutineScope,
    val refererUrl: String,
    private val suppressWebViewStreamForInstrumentation: Boolean,
    internal val playbackSourceGate: PlaybackSourceGate,
    private val prefs: SharedPreferences,
    private val sessionSnapshot: PlaybackSessionSnapshotState,
    internal val loadGate: PlayerLoadGate,
    internal val legacyHandoff: LegacyTvDecoderHandoff,
    private val legacyDecoderHandoff: Boolean,
    internal val playbackIntent: PlaybackIntentTracker,
    internal val resolveWatchdog: ResolveWatchdog,
) {
    internal var pendingInitialQualityNotice: InitialQualityAdjustment? = null
    internal var decoderFailedQualities = setOf<Int>()
    fun selectAudio(source: WsAudioSource) {
        playbackSourceGate.execute(PlaybackSourceAction.AUDIO, Unit) {
            selectAudioAuthorized(source)
        }
    }

    private fun selectAudioAuthorized(track: WsAudioSource) {
        val p = exoPlayer ?: return
        if (track.label == currentAudioLabel) return
        // A quality of zero or less means none is chosen and is passed on as null.
        val quality = currentQuality.takeIf { it > 0 }
        val targetUrl = buildStreamUrl(quality, track.label) ?: return

        Log.d("Welmevex", "Audio source switch (proxy): $currentAudioLabel -> ${track.label}")
        currentAudioLabel = track.label
        sessionSnapshot.selectAudio(track.label)
        // Decoder failures were recorded against the old audio source's streams, so they no longer
        // apply.
        decoderFailedQualities = emptySet()
        PlayerPreferences.setPreferredAudioLabel(prefs, track.label)
        val pos = p.currentPosition

        // While a legacy handoff for this load is still pending, the player holds no usable
        // position, so the pending seek wins over currentPosition.
        if (legacyHandoff.isPending(loadGate.currentLoadId)) {
            legacyHandoff.cancel()
            startExoStream(targetUrl, pendingSeekMs ?: pos)
            return
        }

        clearLegacyExoSource(p)
        p.setMediaItem(
            MediaItem.fromUri(targetUrl),
            pos.coerceAtLeast(0L),
        )
        p.prepare()
        p.playWhenReady = playbackIntent.value
    }

    fun loadPlayer(url: String, seekToMs: Long?, isUserAction: Boolean = false) {
        // beginLoad returns null while another load is in flight; the reload intent is cleared so
        // it does not carry over.
        val loadId = loadGate.beginLoad(isUserAction) ?: run {
            Log.d("Welmevex", "loadPlayer skipped: another load in flight")
            playbackIntent.cancelSourceReload()
            return
        }
        logLegacyPlayback(loadId, "load")
        legacyHandoff.cancel()
        if (legacyDecoderHandoff) {
            exoPlayer?.let { ex ->
                val release = {
                    playbackIntent.beforeSourceReload(ex.playWhenReady)
                    ex.pause()
                    clearLegacyExoSource(ex)
                }
                // Release the old source on the player's own thread.
                val applicationLooper = ex.applicationLooper
                if (Looper.myLooper() == applicationLooper) {
                    release()
                } else {
                    Handler(applicationLooper).post { release() }
                }
            }
        }
        applyRecovery(PlaybackRecoveryEvent.SourceLoadStarted)
        // Per-load state is reset before the watchdog is armed, so nothing from the previous
        // source leaks into this one.
        pendingInitialQualityNotice = null
        resolveBusy = true
        pageReady = false
        streamStarted = false
        endHandled = false
        autoAdvanceCancelled = false
        autoAdvanceCountdown = 0
        nearEpisodeEnd = false
        pendingSeekMs = seekToMs
        decoderFailedQualities = emptySet()
        qualityUrls = emptyMap()
        wsSources = emptyList()
        wsCurrentLabel = ""
        currentAudioLabel = null
        activeIframeUrl = url
        resolveWatchdog.arm()

        if (suppressWebViewStreamForInstrumentation) {
            Log.i("Welmevex", "Instrumentation fixture: WebView media load suppressed (loadId=$loadId)")
        } else {
            coroutineScope.launch(Dispatchers.Main.immediate) {
                try {
                    loadWhenCurrent(
                        loadGate,
                        loadId,
                        loadPlayerPredicate(),
                        loadPlayerAction(url, loadId),
                    )
                } catch (error: CancellationException) {
                    // Drop the pending reload intent so an abandoned load does not leave it set,
                    // then rethrow so cancellation still propagates.
                    playbackIntent.cancelSourceReload()
                    throw error
                }
            }
        }
        // Page info is fetched even when the WebView load is suppressed.
        coroutineScope.launch {
            val resolver = WebViewStreamResolver(context, sessionHttpClient)
            val info = resolver.fetchPlayerPageInfo(
                url,
                refererUrl,
                readQueryParam(url, "translation"),
            )
            // A newer load may have started while the page was fetched; its results must not be
            // overwritten by this one.
            if (loadGate.isStale(loadId)) return@launch
            // An empty list keeps the translations from an earlier page instead of clearing them.
            if (info.translations.isNotEmpty()) {
                balancerTranslations = info.translations
            }
            info.seriesInfo?.let { seriesInfo = it }
            matchTranslationByUrl(info.translations, url)?.let { selectedTranslation = it }
        }
    }

}
