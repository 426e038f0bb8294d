package com.welmevex.tv.ui.player

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import com.welmevex.tv.data.library.ContinueWatchingStore
import com.welmevex.tv.data.library.EpisodeWatchStore
import com.welmevex.tv.data.model.TranslationOption
import com.welmevex.tv.data.resume.ResumeStore
import com.welmevex.tv.data.stream.LocalStreamProxy
import com.welmevex.tv.ui.readDeviceMemoryProfile
import com.welmevex.tv.ui.state.SavedPlaybackSnapshot
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

@OptIn(UnstableApi::class)
class PlayerStateHolder(
    val isTelevision: Boolean,
    val context: Context,
    val coroutineScope: CoroutineScope,
    val title: String,
    val iframeUrl: String?,
    val refererUrl: String,
    val movieId: String,
    val startPositionMs: Long,
    val translations: List<TranslationOption>,
    val posterUrl: String,
    val preferredTranslation: TranslationOption?,
    restoredPlaybackSnapshot: SavedPlaybackSnapshot?,
    val resumeStore: ResumeStore,
    private val continueWatchingStore: ContinueWatchingStore,
    private val episodeWatchStore: EpisodeWatchStore,
    private val okHttpClient: OkHttpClient,
    private val sessionHttpClient: OkHttpClient,
    private val onBack: () -> Unit,
    onPlaybackSnapshot: (SavedPlaybackSnapshot) -> Unit,
    canStartNewSource: () -> Boolean = { true },
    onPlaybackBlocked: () -> Unit = {},
    private val suppressWebViewStreamForInstrumentation: Boolean = false,
    private val playbackPositionSampleForInstrumentation: (() -> PlaybackPositionSampleForInstrumentation)? = null,
) {
    internal val playbackSourceGate = PlaybackSourceGate(canStartNewSource) { onPlaybackBlocked() }

    // Both the player preferences and the quality key below are read from this private file.
    private val prefs = context.getSharedPreferences("welmevex_player", Context.MODE_PRIVATE)

    internal val memoryProfile = readDeviceMemoryProfile(context)
    private val bufferPolicy = choosePlaybackBufferPolicy(isTelevision, memoryProfile.isLowRam)
    private val restoredPlaybackApplication = RestoredPlaybackApplication(restoredPlaybackSnapshot, movieId)
    // A stored preferred quality of 0 or below is treated as no preference and becomes null.
    private val sessionSnapshot = PlaybackSessionSnapshotState(
        restoredPlaybackSnapshot,
        movieId,
        prefs.getInt("preferred_quality_v2", 0).takeIf { it > 0 },
    )
    private val snapshotDispatcher = PlaybackSnapshotDispatcher().also { it.update(onPlaybackSnapshot) }
    internal val loadGate = PlayerLoadGate()
    internal val legacyHandoff = LegacyTvDecoderHandoff(coroutineScope, loadGate, playbackSourceGate)
    // Computed once from the TV flag and the running SDK level and fixed for this holder's
    // lifetime.
    private val legacyDecoderHandoff = needsLegacyTvDecoderHandoff(
        isTelevision,
        Build.VERSION.SDK_INT,
    )
    internal val proxy = LocalStreamProxy()

    // ── Player state ──────────────────────────────────────────────────────────
    var isLoading by mutableStateOf(true)
    var errorMessage by mutableStateOf<String?>(null)
    var pageReady by mutableStateOf(false)

    var resolveBusy by mutableStateOf(false)

    var balancerWaitSec by mutableStateOf<Int?>(null)

    var initAttempt by mutableIntStateOf(0)

    var viewCreated by mutableStateOf(false)
    var exoPlayer by mutableStateOf<ExoPlayer?>(null)

    // Starts at the resume position so the position is meaningful before the player reports one.
    var currentPos by mutableLongStateOf(startPositionMs)
    var durationMs by mutableLongStateOf(0L)
    var bufferedPos by mutableLongStateOf(0L)
    var isPlaying by mutableStateOf(false)
    var currentVideoHeight by mutableIntStateOf(0)
    var currentVideoWidth by mutableIntStateOf(0)
    var streamStarted by mutableStateOf(false)

    var availableQualities by mutableStateOf<List<Int>>(emptyList())
    var qualityUrls by mutableStateOf<Map<Int, String>>(emptyMap())
    var wsSources by mutableStateOf<List<Int>>(emptyList())
    var wsCurrentLabel by mutableStateOf("")
    var currentQuality by mutableIntStateOf(0)
    var selectedQualityProfile by mutableStateOf<PlaybackQualityProfile?>(null)
    var currentAudioLabel by mutableStateOf<String?>(null)

    // Balancer translations and series
    var balancerTranslations by mutableStateOf<List<BalancerTranslation>>(emptyList())
    var selectedTranslation by mutableStateOf(preferredTranslation)
    var activeIframeUrl by mutableStateOf(iframeUrl)
    var seriesInfo by mutableStateOf<BalancerSeriesInfo?>(null)
    var currentSeason by mutableIntStateOf(0)
    var currentEpisode by mutableIntStateOf(0)

    internal val playbackIntent = PlaybackIntentTracker(
        restoredSnapshot?.playWhenReady ?: true,
    )

    // Overlay
    var isOverlayVisible by mutableStateOf(true)
    var activeMenu by mutableStateOf(ActiveMenu.NONE)
    // Starts at construction time, so the first idle interval is measured from here.
    var lastInteractionTime by mutableLongStateOf(System.currentTimeMillis())

    // D-pad seek state
    var scrubTargetMs by mutableStateOf<Long?>(null)

    var scrubberFocused by mutableStateOf(false)

    var pendingSeekKey by mutableStateOf<Key?>(null)

    var seekHoldStartTime by mutableLongStateOf(0L)

    var dpadScrubActive by mutableStateOf(false)

    var wasPlayingBeforeScrub by mutableStateOf(false)

    // Flags
    var endHandled by mutableStateOf(false)
    var pendingSeekMs by mutableStateOf<Long?>(null)
    var initialLoadStarted by mutableStateOf(false)
    var exoErrorRetried by mutableStateOf(false)
    internal var pendingInitialQualityNotice: InitialQualityAdjustment? = null
    internal var lastInitialQualityNotice: Pair<Int, Int>? = null
    internal var decoderFailedQualities: Set<Int> = emptySet()
    internal var exoProbeLoadId = 0L
    var playbackNotice by mutableStateOf<PlaybackNotice?>(null)
    var tvPlaybackFeedback by mutableStateOf<TvPlaybackFeedback?>(null)
    internal var tvPlaybackFeedbackSequence by mutableLongStateOf(0L)

    // Auto-advance
    var nearEpisodeEnd by mutableStateOf(false)
    var autoAdvanceCountdown by mutableIntStateOf(0)
    var autoAdvanceCancelled by mutableStateOf(false)

    // Video display mode
    var videoScaleMode by mutableStateOf(VideoScaleMode.FIT)

    // Time display mode
    var showRemainingTime by mutableStateOf(false)

    var latestPageState by mutableStateOf(WebPlayerState())

    var pageHttpError by mutableStateOf<Pair<Int, String?>?>(null)

    var pageFatalError by mutableStateOf<String?>(null)

    // Web playback probe logging for the legacy decoder handoff: deduplicated and capped per load.
    private var webProbeLoadId = 0L
    private var lastWebProbe: String? = null
    private var webProbeLogCount = 0

    internal val controller = WebPlayerController(context, object : WebPlayerController.Listener {
        override fun onState(state: WebPlayerState) {
            // Probe logging runs only for the legacy decoder handoff and only for the load the
            // gate still treats as current, so states from superseded loads are never logged.
            // latestPageState is updated for every state either way.
            if (legacyDecoderHandoff && state.loadId > 0 && loadGate.isCurrent(state.loadId)) {
                // A new load id resets the dedup and cap counters, so each load gets its own
                // budget.
                if (webProbeLoadId != state.loadId) {
                    webProbeLoadId = state.loadId
                    lastWebProbe = null
                    webProbeLogCount = 0
                }
                // At most 24 distinct probes are logged per load, which bounds log volume if the
                // page keeps reporting changing states.
                if (webProbeLogCount < 24) {
                    val probe = formatWebPlaybackProbe(state)
                    // Only a probe that differs from the immediately preceding one is logged. A
                    // sequence A, B, A logs three lines.
                    if (probe != lastWebProbe) {
                        lastWebProbe = probe
                        webProbeLogCount += 1
                        logLegacyPlayback(
                            state.loadId,
                            "web_probe",
                            probe,
                        )
                    }
                }
            }
            latestPageState = state
        }

        override fun onPageHttpError(statusCode: Int, url: String?) {
            // Each page HTTP error replaces the previous one, so only the latest status and URL
            // are kept.
            pageHttpError = statusCode to url
        }

        override fun onMainFrameError(errorCode: Int, description: String?, url: String?) {
            // When WebView gives no description, the message falls back to the code, for example
            // "HTTP 404".
            pageFatalError = description ?: "HTTP $errorCode"
        }
    }).also { ctl ->
        ctl.setOnViewCreated { viewCreated = true }
    }

    // If the page is not ready within 150000 ms, this gives up. The handoff is cancelled, the
    // current load is marked timed out, the busy flag is cleared and any pending source reload is
    // dropped before the terminal failure is raised. The log text repeats the timeout value, so
    // change both together.
    internal val resolveWatchdog = ResolveWatchdog(
        coroutineScope,
        150_000L,
    ) {
        legacyHandoff.cancel()
        Log.w("Welmevex", "WebPlayer watchdog: page not ready after 150000ms")
        loadGate.onTimeout(loadGate.currentLoadId)
        resolveBusy = false
        playbackIntent.cancelSourceReload()
        applyRecovery(PlaybackRecoveryEvent.TerminalFailure(
            "Загрузка слишком долгая (CDN/сеть). Подождите и нажмите «Повторить».",
        ))
    }

}
