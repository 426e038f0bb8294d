package com.welmevex.tv.ui.player

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.welmevex.tv.data.stream.LocalStreamProxy
import com.welmevex.tv.data.stream.WebViewStreamResolver
import com.welmevex.tv.ui.DeviceMemoryProfile
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.Request

// SetupEffects starts the local proxy and player, reacts to page state, errors and loading,
// keeps playback values in step, runs the auto-advance and overlay timers, and hooks into the lifecycle.
class PlayerStateHolder(
    val isTelevision: Boolean,
    val context: Context,
    private val playbackSourceGate: PlaybackSourceGate,
    private val memoryProfile: DeviceMemoryProfile,
    private val bufferPolicy: PlaybackBufferPolicy,
    private val loadGate: PlayerLoadGate,
    private val legacyHandoff: LegacyTvDecoderHandoff,
    private val legacyDecoderHandoff: Boolean,
    private val proxy: LocalStreamProxy,
    private val playbackIntent: PlaybackIntentTracker,
    private val controller: WebPlayerController,
    private val resolveWatchdog: ResolveWatchdog,
) {
    @Composable
    fun SetupEffects(lifecycleOwner: LifecycleOwner) {
        // Start local stream proxy and create WebView once
        LaunchedEffect(Unit) {
            proxy.start()
            // The fetcher returns the body text only for a successful response. A non-success
            // status or any exception yields null, and use closes the response in every case.
            proxy.setPageFetcher { url, _, _, _, _ ->
                try {
                    okHttpClient.newCall(Request.Builder().url(url).get().build())
                        .execute()
                        .use { resp -> if (resp.isSuccessful) resp.body?.string() else null }
                } catch (_: Exception) {
                    null
                }
            }
            Log.d("Welmevex", "Local stream proxy started on port ${proxy.port}")

            val view = controller.createView()
            // Attach the WebView off-screen and nearly transparent.
            val activity = context as? Activity
            // When the context is not an Activity, the WebView is created but never attached.
            val contentView = activity?.findViewById<ViewGroup>(android.R.id.content)
            if (contentView != null) {
                // The view keeps a fixed 1280x720 layout size while kept off-screen.
                contentView.addView(view, ViewGroup.LayoutParams(1280, 720))
                view.translationX = -5000f
                view.alpha = 0.01f
            }
        }

        // Start initial loading after WebView is created
        LaunchedEffect(viewCreated, initAttempt) {
            if (viewCreated) {
                startInitialPlayback()
            }
        }

        // Bridge WebPlayer state → ExoPlayer start
        LaunchedEffect(latestPageState) {
            val state = latestPageState
            val effectiveLoadId = if (state.loadId > 0L) state.loadId else loadGate.currentLoadId
            // A positive loadId marks a tagged page state, and a tagged state from an older load
            // is dropped. A zero loadId is untagged and is attributed to the current load instead.
            if (state.loadId > 0L && loadGate.isStale(state.loadId)) {
                Log.d("Welmevex", "Stale page state ignored (load=${state.loadId}, current=${loadGate.currentLoadId})")
                return@LaunchedEffect
            }
            if (state.readyForSourceProbe && !pageReady) {
                logLegacyPlayback(
                    effectiveLoadId,
                    "page_ready",
                    formatWebPlaybackProbe(state),
                )
                onPageReady(effectiveLoadId)
            }
            // This is checked again after onPageReady, so the state that makes the page ready can
            // also start ExoPlayer in the same pass.
            if (pageReady) {
                maybeStartExoPlayer(effectiveLoadId)
            }
        }

        // HTTP-ошибки страницы WebPlayer только логируются.
        LaunchedEffect(pageHttpError) {
            val http = pageHttpError ?: return@LaunchedEffect
            Log.w("Welmevex", "WebPlayer page HTTP error (info only): code=${http.first} url=${http.second}")
        }

        LaunchedEffect(pageFatalError) {
            val fatal = pageFatalError ?: return@LaunchedEffect
            // Pending watchdog, handoff and reload work is stopped before the terminal failure is
            // applied, so none of it fires afterwards.
            resolveWatchdog.disarm()
            legacyHandoff.cancel()
            loadGate.onError(loadGate.currentLoadId)
            setResolveBusy(false)
            playbackIntent.cancelSourceReload()
            applyRecovery(PlaybackRecoveryEvent.TerminalFailure("Страница плеера не загрузилась: $fatal"))
        }

        // Balancer wait timer — show countdown during proxy rate-limiting
        LaunchedEffect(isLoading) {
            if (!isLoading) {
                balancerWaitSec = null
                return@LaunchedEffect
            }
            while (isActive && isLoading) {
                val remaining = if (WebViewStreamResolver.isInCdnCooldown()) {
                    ((WebViewStreamResolver.cooldownRemainingMs() + 999) / 1000).toInt()  // round up
                } else null
                balancerWaitSec = remaining
                delay(500)
            }
        }

        DisposableEffect(exoPlayer) {
            // With no player, nothing is registered and disposal does nothing.
            val p = exoPlayer ?: return@DisposableEffect onDispose {}
            val listener = object : Player.Listener {
                override fun onRenderedFirstFrame() {
                    // A new first frame starts a fresh episode. Clearing the end flags lets its
                    // own end trigger auto-advance again.
                    endHandled = false
                    autoAdvanceCountdown = 0
                    nearEpisodeEnd = false
                    playbackIntent.onFirstVideoFrame()
                    logLegacyPlayback(
                        loadGate.currentLoadId,
                        "stream_first_frame",
                        "playback_started=true",
                    )
                }

                override fun onPlayerError(error: PlaybackException) {
                    Log.e("Welmevex", "Playback error: [${error.errorCode}] ${error.message}", error)
                    logLegacyPlayback(
                        loadGate.currentLoadId,
                        "stream_error",
                        "errCode=${error.errorCode} msg=${error.message ?: "?"} pos=${snapshotPosition(p) ?: -1}",
                    )
                    applyRecovery(PlaybackRecoveryEvent.TerminalFailure("Поток не воспроизводится (${error.message})"))
                }
            }
            p.addListener(listener)
            // The listener is detached from the same player it was added to, even if exoPlayer has
            // since changed.
            onDispose { releasePlayerListener(p, listener) }
        }

        // Update current position state
        LaunchedEffect(exoPlayer) {
            val p = exoPlayer ?: return@LaunchedEffect
            var stateTick = 0
            while (isActive) {
                currentPos = seekBasePosition(p).coerceAtLeast(0L)
                val dur = p.duration
                durationMs = if (dur > 0) dur else 0L
                bufferedPos = p.bufferedPosition.coerceAtLeast(0L)
                isPlaying = p.isPlaying
                val snap = snapshotPosition(p)
                publishPlaybackSnapshot(snap)
                // ExoPlayer reports C.TIME_UNSET, which is negative, while the duration is
                // unknown. Long.MAX_VALUE keeps such a stream out of the 1..30000 end window.
                val remaining = if (dur > 0) dur - p.currentPosition else Long.MAX_VALUE
                val hasNextEp = seriesInfo?.nextOf(currentSeason, currentEpisode) != null
                // The end window is the last 30 s. It excludes 0, so an already ended stream does
                // not arm auto-advance. It also needs a next episode and no earlier cancel or end
                // handling.
                nearEpisodeEnd = isPlaying && dur > 0 && remaining in 1..30000
                    && !endHandled && !autoAdvanceCancelled && hasNextEp
                val vh = p.videoFormat?.height ?: 0
                val vw = p.videoFormat?.width ?: 0
                if (vh != currentVideoHeight || vw != currentVideoWidth) {
                    if (vh > 0) Log.d("Welmevex", "ExoPlayer videoFormat: ${vw}x${vh}")
                    currentVideoHeight = vh
                    currentVideoWidth = vw
                }
                // Save position every ~5s
                stateTick++
                if (stateTick >= 10) {
                    stateTick = 0
                    if (p.isPlaying) savePositionState()
                }
                delay(500)
            }
        }

        // Auto-advance countdown — starts when nearEpisodeEnd becomes true
        LaunchedEffect(nearEpisodeEnd) {
            if (!nearEpisodeEnd) return@LaunchedEffect
            autoAdvanceCountdown = 10
            while (autoAdvanceCountdown > 0 && isActive) {
                delay(1000)
                autoAdvanceCountdown--
            }
            // The transition runs only when the loop reached zero on its own. If the countdown was
            // cut short or the effect is no longer active, nothing happens.
            if (autoAdvanceCountdown == 0 && isActive) {
                val next = seriesInfo?.nextOf(currentSeason, currentEpisode)
                if (next != null) {
                    Log.d("Welmevex", "Auto-advance countdown finished: s${next.season}e${next.episode}")
                    // The iframe currently playing is preferred over the initial one. With neither
                    // set, auto-advance is skipped.
                    val sourceUrl = activeIframeUrl ?: iframeUrl
                    if (sourceUrl != null) {
                        attemptEpisodeTransition(playbackSourceGate) {
                            openEpisode(sourceUrl, next)
                        }
                    }
                }
            }
        }

        // Auto-hide controls after 5s of inactivity
        LaunchedEffect(isOverlayVisible, activeMenu, lastInteractionTime, scrubTargetMs) {
            // Every key restarts the 5 s wait, so any new interaction time postpones hiding. An
            // open menu or a pending scrub keeps the overlay shown.
            if (!isOverlayVisible) return@LaunchedEffect
            if (activeMenu != ActiveMenu.NONE) return@LaunchedEffect
            if (scrubTargetMs != null) return@LaunchedEffect
            delay(5000)
            isOverlayVisible = false
        }

        // ── Lifecycle ───────────────────────────────────────────────────
        DisposableEffect(lifecycleOwner) {
            // This seeds the foreground flag from the current lifecycle state before the observer
            // is attached.
            legacyHandoff.setForeground(
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED),
            )
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_START) {
                    legacyHandoff.setForeground(true)
                }
                if (event == Lifecycle.Event.ON_STOP) {
                    legacyHandoff.setForeground(false)
                    // Remember whether playback was meant to continue before pausing.
                    playbackIntent.beforeLifecyclePause(
                        exoPlayer != null && exoPlayer!!.playWhenReady,
                    )
                    // The snapshot is taken before pausing, so it holds the position as it stood
                    // when the app left the foreground.
                    publishPlaybackSnapshot(snapshotPosition(exoPlayer))
                    exoPlayer?.pause()
                    savePositionState()
                    dpadScrubActive = false
                    pendingSeekKey = null
                    scrubTargetMs = null
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }

        DisposableEffect(Unit) {
            // Leaving the composition releases everything the holder owns.
            onDispose { releaseHolder() }
        }

        // ── ExoPlayer init ──────────────────────────────────────────────
        LaunchedEffect(Unit) {
            // Russian audio tracks are preferred when the stream offers a choice.
            val trackSelector = DefaultTrackSelector(context).apply {
                setParameters(
                    parameters.buildUpon()
                        .setPreferredAudioLanguage("ru")
                        .build()
                )
            }

            val dataSourceFactory = OkHttpDataSource.Factory(okHttpClient)
            val mediaSourceFactory = DefaultMediaSourceFactory(context)
                .setDataSourceFactory(dataSourceFactory)

            // DefaultLoadControl requires minBufferMs to be at least both playback thresholds, so
            // the policy's minBufferMs must be 1500 or more.
            val player = (
                if (legacyDecoderHandoff) {
                    // With decoder fallback on, the renderer tries the next decoder if the
                    // preferred one fails to initialise.
                    ExoPlayer.Builder(
                        context,
                        DefaultRenderersFactory(context)
                            .setEnableDecoderFallback(true),
                    )
                } else {
                    ExoPlayer.Builder(context)
                }
            )
                .setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(
                    DefaultLoadControl.Builder()
                        .setBufferDurationsMs(
                            bufferPolicy.minBufferMs,
                            bufferPolicy.maxBufferMs,
                            1000, // bufferForPlaybackMs
                            1500, // bufferForPlaybackAfterRebufferMs
                        )
                        .setPrioritizeTimeOverSizeThresholds(bufferPolicy.prioritizeTimeOverSize)
                        .apply {
                            // When this is null, DefaultLoadControl keeps its own default byte
                            // target.
                            bufferPolicy.targetBufferBytes?.let { setTargetBufferBytes(it) }
                        }
                        .build(),
                )
                .build()
            // Passing true lets the player request and respond to audio focus itself.
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                true,
            )
            player.addAnalyticsListener(object : AnalyticsListener {
                override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
                    // The count is only changed through mainHandler, so increments are applied one
                    // at a time on that handler's thread.
                    mainHandler.post {
                        droppedVideoFrameCount += droppedFrames
                    }
                }
            })
            exoPlayer = player
            val tv = isTelevision
            val lowRam = memoryProfile.isLowRam
            // Bytes become MiB here, for example 2147483648 / 1048576 = 2048.
            val totalRamMiB = memoryProfile.totalMemoryBytes / (1024L * 1024L)
            Log.i(
                "Welmevex",
                "Playback profile: tv=$tv lowRam=$lowRam totalRamMiB=$totalRamMiB api=${Build.VERSION.SDK_INT} " +
                    "abi=${Build.SUPPORTED_ABIS.firstOrNull()} legacy=$legacyDecoderHandoff " +
                    "bufferMs=${bufferPolicy.minBufferMs}..${bufferPolicy.maxBufferMs} " +
                    "targetBytes=${bufferPolicy.targetBufferBytes ?: "default"}",
            )
            logPlaybackProvider()
            logPlaybackMemory("created", currentQuality)
            Log.d("Welmevex", "ExoPlayer created (proxy mode)")
        }
    }
}
