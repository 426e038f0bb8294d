/*
 * Drives a player screen that loads a web player page in an off-screen WebView, probes that page
 * for HLS quality maps and switchable audio sources, and plays the chosen stream in ExoPlayer
 * through a local proxy. rememberPlayerStateHolder builds one PlayerStateHolder per key set, and
 * SetupEffects wires the proxy, WebView, ExoPlayer, polling loops and lifecycle observer to it. A
 * load runs startInitialPlayback, then loadPlayer, then page state, then onPageReady,
 * probePageSources and maybeStartExoPlayer, and finally startExoStream. Every asynchronous result
 * is checked against loadGate's current load id, so results from a superseded load are dropped.
 * Source changes go through playbackSourceGate, and positions are written to the resume and
 * continue-watching stores with episode-scoped keys.
 */
package com.welmevex.tv.ui.player

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.welmevex.tv.data.library.ContinueWatchingStore
import com.welmevex.tv.data.library.EpisodeId
import com.welmevex.tv.data.library.EpisodeWatchStore
import com.welmevex.tv.data.library.MediaRef
import com.welmevex.tv.data.model.SeriesInfo
import com.welmevex.tv.data.model.TranslationOption
import com.welmevex.tv.data.resume.ResumeStore
import com.welmevex.tv.data.resume.episodeResumeKey
import com.welmevex.tv.data.resume.saveEpisodeResumePosition
import com.welmevex.tv.data.stream.LocalStreamProxy
import com.welmevex.tv.data.stream.QualityProfile
import com.welmevex.tv.data.stream.SeriesInfoParser
import com.welmevex.tv.data.stream.WebViewStreamResolver
import com.welmevex.tv.data.stream.buildMenuQualityProfiles
import com.welmevex.tv.data.stream.buildSeriesTranslationUrl
import com.welmevex.tv.data.stream.buildTranslationIframeUrl
import com.welmevex.tv.data.stream.matchTranslationByUrl
import com.welmevex.tv.data.stream.normalizeTranslationName
import com.welmevex.tv.data.stream.pickDefaultTranslation
import com.welmevex.tv.data.stream.qualityMenuForTranslation
import com.welmevex.tv.data.stream.readQueryParam
import com.welmevex.tv.data.stream.resolvePreferredTranslation
import com.welmevex.tv.data.stream.sortTranslationsForMenu
import com.welmevex.tv.data.stream.translationNameKind
import com.welmevex.tv.data.stream.translationNameScore
import com.welmevex.tv.data.util.UrlUtils
import com.welmevex.tv.ui.DeviceMemoryProfile
import com.welmevex.tv.ui.readDeviceMemoryProfile
import com.welmevex.tv.ui.state.SavedPlaybackSnapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

// ============================================================
// Константы плеера
// ============================================================

const val HOLD_SCRUB_STEP_MS: Long = 5_000L
const val AUTO_ADVANCE_TRIGGER_MS: Long = 30_000L
const val AUTO_ADVANCE_COUNTDOWN_SEC: Int = 10
const val PAGE_LOAD_TIMEOUT_MS: Long = 150_000L

/**
 * Moves the base by delta and floors the result at 0; it is capped at the duration only when the
 * duration is known. Example: base 85_000, delta +10_000, duration 90_000 gives 90_000. Base
 * 20_000 with delta -30_000 gives 0. With duration 0 (unknown), base 50_000 plus 300_000 stays
 * 350_000.
 */
fun scrubTargetPosition(baseMs: Long, deltaMs: Long, durationMs: Long): Long {
    val target = (baseMs + deltaMs).coerceAtLeast(0L)
    return if (durationMs > 0L) target.coerceAtMost(durationMs) else target
}

/**
 * A non-null override wins even when it is 0; only a null override falls back to the current
 * position.
 */
fun pickResumePosition(override: Long?, current: Long): Long {
    return override ?: current
}

/**
 * The JavaScript gathers the top document and every iframe document it can read; a cross-origin
 * contentDocument access throws and is skipped. For each document whose window exposes a player
 * object, it sets player.speed and the video playbackRate back to 1. Every step sits in its own
 * try/catch, so a missing property never aborts the remaining documents.
 */
fun buildPageReadyScript(): String = """
(function(){try{
    var docs=[document];
    try{var iframes=document.querySelectorAll('iframe');for(var k=0;k<iframes.length;k++){try{var d=iframes[k].contentDocument;if(d)docs.push(d);}catch(e){} }}catch(e){}
    for(var d=0;d<docs.length;d++){
        try{
            var win=docs[d].defaultView||window;
            var p=win.player;
            if(!p)continue;
            try{ if(p.speed!==undefined) p.speed=1; }catch(e){}
            var v=docs[d].querySelector('video')||(p.media||null);
            if(v){ try{ v.playbackRate=1; }catch(e){} }
        }catch(e){}
    }
}catch(e){}})();
""".trimIndent()

/**
 * The width check comes first, so any frame 3840 px wide or 2160 px tall is labelled 4K, including
 * 3840x1600. Otherwise a positive height gives a label such as 1080p for 1920x1080. A height of 0
 * (no video format yet) gives null.
 */
fun formatCurrentResolution(width: Int, height: Int): String? {
    return when {
        width >= 3840 || height >= 2160 -> "4K"
        height > 0 -> "${height}p"
        else -> null
    }
}

// ============================================================
// Composable fun: rememberPlayerStateHolder
// ============================================================

// ============================================================
// Composable fun: rememberPlayerStateHolder
// ============================================================

@Composable
internal fun rememberPlayerStateHolder(
    isTv: Boolean,
    title: String,
    iframeUrl: String?,
    refererUrl: String,
    movieId: String,
    startPositionMs: Long,
    translations: List<TranslationOption> = emptyList(),
    posterUrl: String = "",
    preferredTranslation: TranslationOption? = null,
    restoredSnapshot: SavedPlaybackSnapshot? = null,
    resumeStore: ResumeStore,
    continueWatchingStore: ContinueWatchingStore,
    episodeWatchStore: EpisodeWatchStore,
    okHttpClient: OkHttpClient,
    sessionHttpClient: OkHttpClient,
    onBack: () -> Unit,
    onPlaybackSnapshot: (SavedPlaybackSnapshot) -> Unit = {},
    canStartNewSource: () -> Boolean = { true },
    onPlaybackBlocked: () -> Unit = {},
    suppressWebViewStreamForInstrumentation: Boolean = false,
    playbackPositionSampleForInstrumentation: (() -> PlaybackPositionSampleForInstrumentation?)? = null,
): PlayerStateHolder {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()

    // The holder is rebuilt only when one of these five keys changes. Title, translations, stores,
    // HTTP clients and the other arguments are captured once at creation and not refreshed for an
    // existing holder.
    val holder = remember(isTv, movieId, iframeUrl, restoredSnapshot, playbackPositionSampleForInstrumentation) {
        PlayerStateHolder(
            isTelevision = isTv,
            context = context,
            coroutineScope = coroutineScope,
            title = title,
            iframeUrl = iframeUrl,
            refererUrl = refererUrl,
            movieId = movieId,
            startPositionMs = startPositionMs,
            translations = translations,
            posterUrl = posterUrl,
            preferredTranslation = preferredTranslation,
            restoredPlaybackSnapshot = restoredSnapshot,
            resumeStore = resumeStore,
            continueWatchingStore = continueWatchingStore,
            episodeWatchStore = episodeWatchStore,
            okHttpClient = okHttpClient,
            sessionHttpClient = sessionHttpClient,
            onBack = onBack,
            onPlaybackSnapshot = onPlaybackSnapshot,
            canStartNewSource = canStartNewSource,
            onPlaybackBlocked = onPlaybackBlocked,
            suppressWebViewStreamForInstrumentation = suppressWebViewStreamForInstrumentation,
            playbackPositionSampleForInstrumentation = playbackPositionSampleForInstrumentation,
        )
    }
    // The latest lambdas are pushed into the existing holder on every recomposition, so callers
    // can pass new closures without recreating the player.
    holder.updatePlaybackSnapshotCallback(onPlaybackSnapshot)
    holder.updatePlaybackAccessCallbacks(canStartNewSource, onPlaybackBlocked)
    // Called on every composition; the effects inside are keyed, so they restart only when their
    // keys change.
    holder.SetupEffects(lifecycleOwner)
    return holder
}

/**
 * The restored snapshot, the snapshot callback and the two access callbacks are consumed by helper
 * objects rather than kept as properties. Later changes must therefore go through
 * updatePlaybackSnapshotCallback and updatePlaybackAccessCallbacks.
 */
@OptIn(UnstableApi::class)
internal class PlayerStateHolder(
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
    internal val episodeWatchStore: EpisodeWatchStore,
    private val okHttpClient: OkHttpClient,
    private val sessionHttpClient: OkHttpClient,
    private val onBack: () -> Unit,
    onPlaybackSnapshot: (SavedPlaybackSnapshot) -> Unit,
    canStartNewSource: () -> Boolean = { true },
    onPlaybackBlocked: () -> Unit = {},
    private val suppressWebViewStreamForInstrumentation: Boolean = false,
    private val playbackPositionSampleForInstrumentation: (() -> PlaybackPositionSampleForInstrumentation?)? = null,
) {
    // Starts with the constructor callbacks; updatePlaybackAccessCallbacks swaps them on each
    // recomposition.
    internal val playbackSourceGate = PlaybackSourceGate(canStartNewSource) { onPlaybackBlocked() }

    // The private preferences file stores preferred_quality_v2 (a height, 0 meaning auto) plus the
    // audio label and translation name kept through PlayerPreferences.
    private val prefs = context.getSharedPreferences("welmevex_player", Context.MODE_PRIVATE)

    internal val memoryProfile = readDeviceMemoryProfile(context)
    // Chosen once from the TV flag and low-RAM flag, and read only when ExoPlayer's load control
    // is built in SetupEffects.
    private val bufferPolicy = choosePlaybackBufferPolicy(isTelevision, memoryProfile.isLowRam)
    // peek() backs the restoredSnapshot getter and the audio and quality restore in
    // maybeStartExoPlayer; consume() is called when a stream is prepared in startExoStream.
    private val restoredPlaybackApplication = RestoredPlaybackApplication(restoredPlaybackSnapshot, movieId)
    // Seeded with the stored preferred quality, where a stored 0 (auto) becomes null. It is later
    // updated by the quality, audio, translation and episode selections and by every published
    // snapshot.
    private val sessionSnapshot = PlaybackSessionSnapshotState(
        restoredPlaybackSnapshot,
        movieId,
        prefs.getInt("preferred_quality_v2", 0).takeIf { it > 0 },
    )
    private val snapshotDispatcher = PlaybackSnapshotDispatcher().also { it.update(onPlaybackSnapshot) }
    internal val loadGate = PlayerLoadGate()
    internal val legacyHandoff = LegacyTvDecoderHandoff(coroutineScope, loadGate, playbackSourceGate)
    // Used to move dropped-frame counts from ExoPlayer's analytics callbacks onto the main thread
    // before they touch droppedVideoFrameCount.
    internal val mainHandler = Handler(Looper.getMainLooper())
    internal var droppedVideoFrameCount = 0
    // Fixed for the holder's lifetime from the TV flag and SDK level. It switches startExoStream
    // to the handoff path and makes loadPlayer release the old Exo source. It also enables
    // clearLegacyExoSource, the decoder-fallback renderers and all PlaybackDiag logging.
    private val legacyDecoderHandoff = needsLegacyTvDecoderHandoff(
        isTelevision,
        Build.VERSION.SDK_INT,
    )
    // buildStreamUrl wraps every source URL with proxyUrlFor, so ExoPlayer only ever reads through
    // this proxy, which SetupEffects starts.
    internal val proxy = LocalStreamProxy()

    // ── Player state ──────────────────────────────────────────────────────────
    var isLoading by mutableStateOf(true)
    var errorMessage by mutableStateOf<String?>(null)
    var pageReady by mutableStateOf(false)

    // Set true by loadPlayer and cleared when a stream is prepared or any failure path runs.
    var resolveBusy by mutableStateOf(false)

    // Seconds of CDN cooldown left, rounded up, refreshed every 500 ms while isLoading is true;
    // null when there is no cooldown.
    var balancerWaitSec by mutableStateOf<Int?>(null)

    // Incrementing it re-keys the effect that calls startInitialPlayback; retryAfterError does
    // this when there is no URL to reload.
    var initAttempt by mutableIntStateOf(0)

    var viewCreated by mutableStateOf(false)
    // Null until the ExoPlayer init effect runs, and most playback methods return early while it
    // is null. Setting it starts the listener and position-polling effects keyed on it.
    var exoPlayer by mutableStateOf<ExoPlayer?>(null)

    // Starts at startPositionMs, then is overwritten every 500 ms by the polling loop and directly
    // by seeks.
    var currentPos by mutableLongStateOf(startPositionMs)
    var durationMs by mutableLongStateOf(0L)
    var bufferedPos by mutableLongStateOf(0L)
    var isPlaying by mutableStateOf(false)
    var currentVideoHeight by mutableIntStateOf(0)
    var currentVideoWidth by mutableIntStateOf(0)
    // Set by startExoStream's prepare and cleared by loadPlayer; once true, maybeStartExoPlayer
    // returns immediately.
    var streamStarted by mutableStateOf(false)

    // Heights offered in the quality menu, taken from the probe's option list or else from the
    // qualityUrls keys.
    var availableQualities by mutableStateOf<List<Int>>(emptyList())
    // Height to source URL map from the quality-map probe of the page's current source; used
    // whenever no audio source is selected.
    var qualityUrls by mutableStateOf<Map<Int, String>>(emptyMap())
    // Switchable audio sources from the second probe, each with its own height to URL map;
    // wsCurrentLabel is the one the page itself has active.
    var wsSources by mutableStateOf<List<WsAudioSource>>(emptyList())
    var wsCurrentLabel by mutableStateOf("")
    // Height of the stream actually handed to ExoPlayer; it stays 0 until the first start, and
    // selectAudioAuthorized treats 0 as no preference.
    var currentQuality by mutableIntStateOf(0)
    // Non-null only when the user's explicit pick resolves to exactly that height; null means
    // automatic quality.
    var selectedQualityProfile by mutableStateOf<QualityProfile?>(null)
    // Null means streamQualityMap falls back to qualityUrls instead of a specific audio source's
    // map.
    var currentAudioLabel by mutableStateOf<String?>(null)

    // Balancer translations and series
    var balancerTranslations by mutableStateOf<List<TranslationOption>>(emptyList())
    var selectedTranslation by mutableStateOf(preferredTranslation)
    // URL of the last page handed to loadPlayer. Translation switches, episode switches and
    // retries prefer it over the original iframeUrl as their base.
    var activeIframeUrl by mutableStateOf(iframeUrl)
    var seriesInfo by mutableStateOf<SeriesInfo?>(null)
    // 0 for season or episode means no series position is known, and snapshots and history treat 0
    // as absent.
    var currentSeason by mutableIntStateOf(0)
    var currentEpisode by mutableIntStateOf(0)

    // Starts from the restored snapshot's playWhenReady, or true when there is no snapshot.
    internal val playbackIntent = PlaybackIntentTracker(
        restoredSnapshot?.playWhenReady ?: true,
    )

    // Overlay
    var isOverlayVisible by mutableStateOf(true)
    var activeMenu by mutableStateOf(ActiveMenu.NONE)
    // Every change restarts the 5 s auto-hide effect, so each interaction pushes back hiding the
    // overlay.
    var lastInteractionTime by mutableLongStateOf(System.currentTimeMillis())

    // D-pad seek state
    var scrubTargetMs by mutableStateOf<Long?>(null)

    // Lets Left/Right seek even while the overlay is visible, when the scrubber has focus.
    var scrubberFocused by mutableStateOf(false)

    // Key of the first KeyDown; a KeyUp of the same key without a hold scrub performs the 10 s
    // skip.
    var pendingSeekKey by mutableStateOf<Key?>(null)

    // Time of the first press; handlePreviewKeyEvent uses the elapsed hold time to choose larger
    // scrub steps.
    var seekHoldStartTime by mutableLongStateOf(0L)

    var dpadScrubActive by mutableStateOf(false)

    // Captured when a hold scrub begins; playback resumes on release only when this is true.
    var wasPlayingBeforeScrub by mutableStateOf(false)

    // Flags
    var endHandled by mutableStateOf(false)
    // Start position for the next stream. startExoStream consumes it and clears it after
    // setMediaItem, and seeks during a pending handoff also set it.
    var pendingSeekMs by mutableStateOf<Long?>(null)
    // Makes startInitialPlayback run at most once; retryAfterError clears it when it has no URL to
    // reload.
    var initialLoadStarted by mutableStateOf(false)
    var exoErrorRetried by mutableStateOf(false)
    internal var pendingInitialQualityNotice: InitialQualityAdjustment? = null
    internal var lastInitialQualityNotice: Pair<Int, Int>? = null
    // Heights excluded from the initial and automatic quality choice; emptied on each new load and
    // on each audio-source switch.
    internal var decoderFailedQualities: Set<Int> = emptySet()
    // Zeroed while an old Exo source is being cleared and set to the new load id just before the
    // new media item is set.
    internal var exoProbeLoadId = 0L
    var playbackNotice by mutableStateOf<String?>(null)
    var tvPlaybackFeedback by mutableStateOf<Boolean?>(null)
    // Incremented on every hidden-overlay toggle, so two toggles in a row with the same resulting
    // value still count as separate events.
    internal var tvPlaybackFeedbackSequence by mutableLongStateOf(0L)

    // Auto-advance
    var nearEpisodeEnd by mutableStateOf(false)
    var autoAdvanceCountdown by mutableIntStateOf(0)
    var autoAdvanceCancelled by mutableStateOf(false)

    // Video display mode
    var videoScaleMode by mutableStateOf(VideoScaleMode.FIT)

    // Time display mode
    var showRemainingTime by mutableStateOf(false)

    // Every WebPlayerController state lands here, and the bridge effect in SetupEffects re-runs
    // for each new value.
    var latestPageState by mutableStateOf(WebPlayerState())

    var pageHttpError by mutableStateOf<Pair<Int, String?>?>(null)

    var pageFatalError by mutableStateOf<String?>(null)

    // Web playback probe logging for the legacy decoder handoff: deduplicated and capped per load.
    private var webProbeLoadId = 0L
    private var lastWebProbe: String? = null
    private var webProbeLogCount = 0

    internal val controller = WebPlayerController(context, object : WebPlayerController.Listener {
        override fun onState(state: WebPlayerState) {
            // Probe logging applies only in legacy handoff mode and only for the current positive
            // load id. A new load id resets the dedupe state, and at most 24 distinct consecutive
            // probe strings are logged per load. latestPageState is updated for every state
            // regardless of this logging.
            if (legacyDecoderHandoff && state.loadId > 0 && loadGate.isCurrent(state.loadId)) {
                if (webProbeLoadId != state.loadId) {
                    webProbeLoadId = state.loadId
                    lastWebProbe = null
                    webProbeLogCount = 0
                }
                if (webProbeLogCount < 24) {
                    val probe = formatWebPlaybackProbe(state)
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
            // Only logged by SetupEffects; it does not stop the load.
            pageHttpError = statusCode to url
        }

        override fun onMainFrameError(errorCode: Int, description: String?, url: String?) {
            // The description is used when present, otherwise "HTTP" plus the code. A new value
            // triggers the terminal-failure effect in SetupEffects.
            pageFatalError = description ?: "HTTP $errorCode"
        }
    }).also { ctl ->
        ctl.onViewCreated = { viewCreated = true }
    }

    // Armed by loadPlayer and disarmed when a stream is prepared or a failure is reported. If it
    // fires after 150000 ms, it cancels the handoff, marks the load as timed out, clears
    // resolveBusy, drops the reload intent and shows a terminal error.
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

    // Reads through to the restore helper, so it reflects whatever peek() returns after
    // startExoStream calls consume().
    private val restoredSnapshot: SavedPlaybackSnapshot?
        get() = restoredPlaybackApplication.peek()

    fun updatePlaybackSnapshotCallback(callback: (SavedPlaybackSnapshot) -> Unit) {
        snapshotDispatcher.update(callback)
    }

    // onPlaybackBlocked is wrapped in PlaybackBlockedCallback, which accepts the blocked action
    // and ignores it.
    fun updatePlaybackAccessCallbacks(
        canStartNewSource: () -> Boolean,
        onPlaybackBlocked: () -> Unit,
    ) {
        playbackSourceGate.updateCallbacks(
            canStartSource = canStartNewSource,
            onBlocked = PlaybackBlockedCallback(onPlaybackBlocked),
        )
    }

    // Packs the notice, terminal error and loading flag into a PlaybackRecoveryState and reduces
    // it with the event. It then writes all three back, so every error, notice and loading change
    // goes through this reducer.
    internal fun applyRecovery(event: PlaybackRecoveryEvent) {
        val next = reducePlaybackRecoveryState(
            PlaybackRecoveryState(
                notice = playbackNotice,
                terminalError = errorMessage,
                isLoading = isLoading,
            ),
            event,
        )
        playbackNotice = next.notice
        errorMessage = next.terminalError
        isLoading = next.isLoading
    }

    // Strips URLs and control characters so the label is safe to log.
    internal fun playerDiagnosticLabel(value: String?): String =
        value
            ?.takeUnless { label -> label.contains("://") }
            ?.filterNot { it.isISOControl() }
            ?.take(40)
            ?: "-"

    // Season and episode 0 become null, and the capture passes through sessionSnapshot before
    // dispatch. The polling loop calls this every 500 ms, and seeks and ON_STOP call it as well.
    internal fun publishPlaybackSnapshot(
        positionMs: Long?,
        playWhenReady: Boolean = playbackIntent.value,
    ) {
        val snapshot = capturePlaybackSnapshot(
            movieId,
            positionMs,
            startPositionMs,
            playWhenReady,
            currentSeason.takeIf { it > 0 },
            currentEpisode.takeIf { it > 0 },
            selectedTranslation?.id,
            currentAudioLabel,
            null,
            pendingSeekMs,
        )
        snapshotDispatcher.publish(sessionSnapshot.capture(snapshot))
    }

    // Position is only meaningful once a stream started or a media item is loaded.
    internal fun snapshotPosition(player: ExoPlayer?): Long? =
        if (player != null && (streamStarted || player.currentMediaItem != null)) {
            // Negative positions reported by ExoPlayer are floored at 0.
            player.currentPosition.coerceAtLeast(0L)
        } else {
            null
        }

    // Logs only in legacy mode and only for the current positive load id, so callbacks from
    // superseded loads stay silent.
    internal fun logLegacyPlayback(loadId: Long, phase: String, details: String = "") {
        if (legacyDecoderHandoff && loadId > 0L && loadGate.isCurrent(loadId)) {
            Log.i("Welmevex", "PlaybackDiag load=$loadId phase=$phase $details")
        }
    }

    // Precedence: the current episode's non-empty translation list from seriesInfo, then
    // balancerTranslations when non-empty, then the constructor's translations. For a movie, or a
    // series whose current episode has no list, the balancer list usually applies.
    val effectiveTranslations: List<TranslationOption>
        get() {
            val fromSeriesInfo = seriesInfo
                ?.episodes
                ?.firstOrNull { it.season == currentSeason && it.episode == currentEpisode }
                ?.translations
            val resolved = fromSeriesInfo ?: emptyList()
            return resolved.ifEmpty { balancerTranslations.ifEmpty { translations } }
        }

    // Keeps only translations for which a page URL can be built for the current base, season and
    // episode. A movie uses season and episode 0, and an empty base is used when both URLs are
    // null. The result is then sorted for the menu.
    val availableTranslations: List<TranslationOption>
        get() {
            val sourceUrl = activeIframeUrl ?: iframeUrl ?: ""
            val season = if (seriesInfo != null) currentSeason else 0
            val episode = if (seriesInfo != null) currentEpisode else 0
            return effectiveTranslations
                .filter { buildSeriesTranslationUrl(sourceUrl, season, episode, it) != null }
                .let(::sortTranslationsForMenu)
        }

    // Profiles are rebuilt on every read from the selected translation and the heights in
    // availableQualities.
    val qualityProfiles: List<QualityProfile>
        get() = buildMenuQualityProfiles(qualityMenuForTranslation(selectedTranslation, availableQualities), emptyList())

    val effectiveSelectedProfile: QualityProfile?
        get() = effectiveQualityProfile(selectedQualityProfile, currentQuality, qualityProfiles)

    // ── Episode-scoped resume keys ────────────────────────────────────────────
    // Resume state is scoped to the current season/episode whenever one can be found.
    private fun episodeIdForHistory(): EpisodeId? {
        // Resolution order: the live season and episode when both are positive, then the restored
        // snapshot's pair, then a series fragment parsed from movieId or iframeUrl, then the
        // store's last selection. Null means history is kept under the plain movieId.
        val restoredSeason = restoredSnapshot?.season
        val restoredEpisode = restoredSnapshot?.episode
        return when {
        currentSeason > 0 && currentEpisode > 0 -> EpisodeId(currentSeason, currentEpisode)
        restoredSeason != null && restoredEpisode != null &&
            restoredSeason > 0 && restoredEpisode > 0 ->
            EpisodeId(restoredSeason, restoredEpisode)
        else ->
            (UrlUtils.parseSeriesFragment(movieId) ?: UrlUtils.parseSeriesFragment(iframeUrl))
                ?.let { EpisodeId(it.first, it.second) }
                ?: episodeWatchStore.lastSelected(movieId)
        }
    }

    // Falls back to movieId when no episode is known or when episodeResumeKey returns null.
    fun episodeMovieId(): String {
        val id = episodeIdForHistory() ?: return movieId
        return episodeResumeKey(movieId, id.season, id.episode) ?: movieId
    }

    fun notifyInteraction() {
        isOverlayVisible = true
        lastInteractionTime = System.currentTimeMillis()
    }

    // Drops the preview target without seeking and leaves playWhenReady as it is.
    fun cancelScrub() {
        scrubTargetMs = null
        dpadScrubActive = false
        pendingSeekKey = null
    }

    fun closeMenu() {
        activeMenu = ActiveMenu.NONE
    }

    // Does nothing when no scrub target exists. Otherwise it seeks (or queues the seek on a
    // pending handoff), saves history, restores the playback intent only if playback was running
    // before the scrub, and clears the target.
    fun commitScrub() {
        scrubTargetMs?.let { target ->
            exoPlayer?.let { player ->
                seekCurrentOrPending(player, target)
            }
            savePositionState()
            if (wasPlayingBeforeScrub) exoPlayer?.playWhenReady = playbackIntent.value
            scrubTargetMs = null
        }
    }

    // Flips the intent tracker's value rather than ExoPlayer's state, and saves the position only
    // when pausing.
    fun togglePlayPause() {
        val nextPlaying = !playbackIntent.value
        setUserPlaybackIntent(nextPlaying)
        if (!nextPlaying) {
            savePositionState()
        }
    }

    // Requires a player and a known duration. Only the sign of deltaMs reaches
    // touchDoubleTapTarget, which derives the target from the base position and duration.
    fun seekBy(deltaMs: Long) {
        val player = exoPlayer ?: return
        if (durationMs <= 0L) return
        val basePos = seekBasePosition(player)
        seekToPosition(touchDoubleTapTarget(basePos, durationMs, deltaMs >= 0L))
        playbackNotice = if (deltaMs >= 0L) "+10 секунд" else "−10 секунд"
        notifyInteraction()
    }

    // Exits early when the duration is unknown, unless a legacy handoff is pending for the current
    // load. It then clamps the target, seeks, updates currentPos, writes history with that
    // duration and publishes a snapshot. Example: 120_000 with a 100_000 duration becomes 100_000.
    fun seekToPosition(positionMs: Long) {
        val player = exoPlayer ?: return
        // Prefer Exo's own duration, fall back to the state-tracked duration.
        val playerDuration = player.duration
        val safeDuration = if (playerDuration > 0L) playerDuration else durationMs
        if (safeDuration <= 0L && !legacyHandoff.isPending(loadGate.currentLoadId)) return
        // Only clamp to the known duration; when it is unknown just keep the target non-negative.
        val target = if (safeDuration > 0L) positionMs.coerceIn(0L, safeDuration) else positionMs.coerceAtLeast(0L)
        seekCurrentOrPending(player, target)
        currentPos = target
        savePositionStateAt(target, safeDuration)
        publishPlaybackSnapshot(target)
    }

    // While a handoff is pending, its queued position wins, so repeated seeks build on the queued
    // target rather than on Exo's not-yet-prepared position.
    private fun seekBasePosition(player: ExoPlayer): Long =
        legacyHandoff.pendingPositionMs(loadGate.currentLoadId) ?: player.currentPosition

    // When the pending handoff accepts the seek, the target becomes pendingSeekMs and currentPos,
    // and no player seek happens yet. Otherwise ExoPlayer seeks directly.
    private fun seekCurrentOrPending(player: ExoPlayer, positionMs: Long) {
        if (legacyHandoff.seekPendingTo(positionMs)) {
            pendingSeekMs = positionMs.coerceAtLeast(0L)
            // Show the pending target as the current position.
            currentPos = pendingSeekMs ?: 0L
            publishPlaybackSnapshot(currentPos)
        } else {
            player.seekTo(positionMs)
        }
    }

    // Records the intent first, so later source reloads restore the same choice, then applies it
    // to the player.
    private fun setUserPlaybackIntent(playing: Boolean) {
        playbackIntent.onUserIntent(playing)
        exoPlayer?.playWhenReady = playing
    }

    fun toggleScaleMode() {
        videoScaleMode = videoScaleMode.toggle()
    }

    fun toggleTimeMode() {
        showRemainingTime = !showRemainingTime
    }

    // When an instrumentation sampler is installed, it replaces the player as the source, and a
    // null sample saves nothing. Otherwise the seek base position and Exo's raw duration are used;
    // that duration can be non-positive before it is known.
    fun savePositionState() {
        playbackPositionSampleForInstrumentation?.let { sampleForInstrumentation ->
            val sample = sampleForInstrumentation() ?: return
            savePositionStateAt(sample.positionMs, sample.durationMs)
            return
        }
        val player = exoPlayer ?: return
        savePositionStateAt(seekBasePosition(player), player.duration)
    }

    // Non-positive positions are ignored unless the episode ended. The history context and
    // disposition are derived first. A known episode is always marked selected, and also completed
    // when the disposition is COMPLETED. REMOVE clears both stores, COMPLETED clears the resume
    // point and upserts a finished entry, and ACTIVE saves the resume point and upserts an entry.
    // A non-positive duration is stored as 0.
    private fun savePositionStateAt(positionMs: Long, durationMs: Long, episodeEnded: Boolean = false) {
        if (positionMs <= 0L && !episodeEnded) return
        val resumeKey = episodeMovieId()
        val episodeId = episodeIdForHistory()
        val disposition = playbackHistoryDisposition(
            isSeries = isSeriesHistoryContext(
                seriesInfoPresent = seriesInfo != null,
                currentSeason = episodeId?.season ?: 0,
                currentEpisode = episodeId?.episode ?: 0,
                lastSeasonEpisodeSelectionPresent = episodeWatchStore.lastSelected(movieId) != null,
            ),
            positionMs = positionMs,
            durationMs = durationMs,
            episodeEnded = episodeEnded,
        )
        // Episode-scoped last-selection and completion bookkeeping.
        episodeId?.let {
            episodeWatchStore.markSelected(movieId, it)
            if (disposition == PlaybackHistoryDisposition.COMPLETED) episodeWatchStore.markCompleted(movieId, it)
        }
        when (disposition) {
            PlaybackHistoryDisposition.REMOVE -> {
                resumeStore.clear(resumeKey)
                continueWatchingStore.remove(resumeKey)
            }
            PlaybackHistoryDisposition.COMPLETED -> {
                resumeStore.clear(resumeKey)
                continueWatchingStore.upsert(
                    MediaRef(resumeKey, title, posterUrl, movieId),
                    positionMs,
                    durationMs.takeIf { it > 0L } ?: 0L,
                    true,
                )
            }
            PlaybackHistoryDisposition.ACTIVE -> {
                // An ended episode classified as ACTIVE at position 0 writes nothing.
                if (positionMs <= 0L) return
                // A known episode is saved through the episode-scoped helper; otherwise the
                // position goes under the plain resume key.
                if (episodeId != null) {
                    saveEpisodeResumePosition(resumeStore, movieId, episodeId.season, episodeId.episode, positionMs)
                } else {
                    resumeStore.save(resumeKey, positionMs)
                }
                continueWatchingStore.upsert(
                    MediaRef(resumeKey, title, posterUrl, movieId),
                    positionMs,
                    durationMs.takeIf { it > 0L } ?: 0L,
                )
            }
            else -> Unit
        }
    }

    fun savePositionAndExit() {
        // Saving happens before onBack, so the write occurs while the player is still available.
        savePositionState()
        onBack()
    }

    // A null or blank label uses qualityUrls. A named source uses its own map when non-empty, and
    // an unknown label or an empty map also falls back to qualityUrls.
    private fun streamQualityMap(audioLabel: String? = null): Map<Int, String> {
        val selectedSource = when {
            audioLabel.isNullOrBlank() -> null
            else -> wsSources.firstOrNull { it.label == audioLabel }
        }
        return selectedSource?.qualityUrls?.takeIf { it.isNotEmpty() } ?: qualityUrls
    }

    // Keeps positive heights, removes duplicates and sorts them high to low, so keys {720, 0,
    // 1080} give [1080, 720].
    internal fun streamQualities(audioLabel: String? = null): List<Int> =
        streamQualityMap(audioLabel).keys.filter { it > 0 }.distinct().sortedDescending()

    // Returns null for an empty map. Otherwise it passes the ascending heights, 0 and the target
    // to chooseTargetQuality, and falls back to the highest height when that returns null.
    private fun resolvedStreamQuality(targetQuality: Int?, audioLabel: String? = null): Int? {
        val qualityMap = streamQualityMap(audioLabel)
        if (qualityMap.isEmpty()) return null
        val qualities = qualityMap.keys.sorted()
        val chosen = WebViewStreamResolver.chooseTargetQuality(qualities, 0, targetQuality)
        return chosen ?: qualityMap.keys.maxOrNull()
    }

    fun buildStreamUrl(targetQuality: Int?, audioLabel: String? = null): String? {
        val qualityMap = streamQualityMap(audioLabel)
        if (qualityMap.isEmpty()) return null
        val quality = resolvedStreamQuality(targetQuality, audioLabel) ?: return null
        // Uses the resolved height's URL, else the highest height's URL, and wraps it through the
        // local proxy.
        val sourceUrl = qualityMap[quality] ?: qualityMap.keys.maxOrNull()?.let { qualityMap[it] } ?: return null
        return proxy.proxyUrlFor(sourceUrl)
    }

    // Returns false when there is no player or the load id is stale. Otherwise the result is that
    // of the gate (non-legacy) or of the handoff (legacy).
    fun startExoStream(proxyUrl: String, seekToMs: Long, loadId: Long = loadGate.currentLoadId): Boolean {
        val player = exoPlayer ?: return false
        if (loadGate.isStale(loadId)) {
            return false
        }

        // Clears any old Exo source and sets the new item at the floored start position, then
        // prepares it and applies the source-start intent. It then marks the stream started,
        // disarms the watchdog, tells loadGate, clears resolveBusy, consumes the restored snapshot
        // and clears pendingSeekMs.
        fun prepare(seekMs: Long) {
            exoProbeLoadId = 0L
            clearLegacyExoSource(player)
            exoProbeLoadId = loadId
            player.setMediaItem(MediaItem.fromUri(proxyUrl), seekMs.coerceAtLeast(0L))
            logLegacyPlayback(loadId, "exo_prepare", "quality=$currentQuality seekMs=$seekMs")
            player.prepare()
            // Start playback only as far as the user-intent tracker allows.
            player.playWhenReady = playbackIntent.playWhenReadyForSourceStart()
            streamStarted = true
            resolveWatchdog.disarm()
            loadGate.onPlaybackStarted(loadId)
            resolveBusy = false
            restoredPlaybackApplication.consume()
            // setMediaItem already applied the start position; drop the pending seek.
            pendingSeekMs = null
            // Without the legacy handoff the page's own media is stopped here.
            if (!legacyDecoderHandoff) controller.stopPageMedia()
        }

        if (!legacyDecoderHandoff) {
            // Goes through the gate as INITIAL_STREAM with false as the second argument; the
            // action runs prepare with seekToMs and returns true.
            return playbackSourceGate.execute(
                PlaybackSourceAction.INITIAL_STREAM,
                false,
                ExoStreamStartAction(::prepare, seekToMs),
            )
        }

        logLegacyPlayback(loadId, "handoff_request", "quality=$currentQuality")
        // The handoff calls this to release the page's media before Exo is prepared.
        val stopPageMedia = { onStopped: (Boolean) -> Unit -> controller.stopPageMedia(onStopped) }
        // In legacy mode the handoff receives a callback that stops the page's media, the prepare
        // step, a failure path and the initial position. Its prepare callback passes a seekMs that
        // may differ from seekToMs after seeks queued during the handoff.
        return legacyHandoff.start(
            loadId = loadId,
            releaseMedia = stopPageMedia,
            prepare = { seekMs ->
                Log.d(
                    "Welmevex",
                    "ExoPlayer start after page media release: quality=$currentQuality api=${Build.VERSION.SDK_INT}",
                )
                prepare(seekMs)
            },
            onReleaseFailure = {
                logLegacyPlayback(loadId, "handoff_failed")
                loadGate.onError(loadId)
                resolveBusy = false
                playbackIntent.cancelSourceReload()
                resolveWatchdog.disarm()
                applyRecovery(PlaybackRecoveryEvent.TerminalFailure("Не удалось подготовить видеодекодер. Нажмите «Повторить»."))
            },
            initialPositionMs = seekToMs,
        )
    }

    internal fun clearLegacyExoSource(player: ExoPlayer) {
        if (!legacyDecoderHandoff) return
        // In the legacy decoder handoff the WebView plays the stream, so the
        // ExoPlayer shell drops its own source.
        player.stop()
        player.clearMediaItems()
    }

    // Returns true when a stream is already started or handed off, and also when a new stream
    // start is accepted. It returns false for a stale load, a page not ready, no quality URLs and
    // no audio sources, a missing player, or no usable quality or URL.
    fun maybeStartExoPlayer(loadId: Long = loadGate.currentLoadId): Boolean {
        // Already started or handed off — nothing to do.
        if (streamStarted || legacyHandoff.isPending(loadId)) return true
        if (loadGate.isStale(loadId)) {
            Log.d(
                "Welmevex",
                "Stale page state ignored (load=$loadId, current=${loadGate.currentLoadId})",
            )
            return false
        }
        // Only ready if page is set up AND (quality map or switchable audio sources available)
        val haveHls  = pageReady && qualityUrls.isNotEmpty()
        val haveWs   = pageReady && wsSources.isNotEmpty()
        if (!haveHls && !haveWs) return false
        if (exoPlayer == null) return false

        // Switchable audio: pick the source matching the selected translation,
        // the saved audio preference or the best audio format.
        val selectedTranslation = selectedTranslation
        // Subtitle and original translations skip audio auto-pick. For other translations the pick
        // order is: a source whose label scores at least 70 against the translation name; the
        // saved audio label, only while no label is chosen yet; then, when the page's current
        // source scores 30 or less (or is missing), the best-scoring source if it reaches 85.
        run {
            val opt = selectedTranslation
            val n = opt?.name?.let { normalizeTranslationName(it) } ?: ""
            // Subtitled or original translations keep the page's audio.
            val autoPickSubs = opt != null && (n.contains("субтитр") || n.contains("sub") || translationNameKind(opt.name) == "original")
            if (!autoPickSubs && wsSources.isNotEmpty()) {
                val targetLabel =
                    wsSources.firstOrNull { src ->
                        selectedTranslation?.name?.isNotBlank() == true &&
                            translationNameScore(src.label, selectedTranslation.name) >= 70
                    }
                        ?: run {
                            val preferred = PlayerPreferences.getPreferredAudioLabel(prefs)
                            if (currentAudioLabel == null && preferred != null) {
                                wsSources.firstOrNull { it.label == preferred }
                            } else null
                        }
                        ?: run {
                            val proposed = wsSources.firstOrNull { it.label == wsCurrentLabel }
                            val proposedScore = proposed?.let { audioFormatScore(it.label, null) } ?: 30
                            if (proposedScore <= 30) {
                                wsSources.maxByOrNull { audioFormatScore(it.label, null) }?.takeIf {
                                    audioFormatScore(it.label, null) >= 85
                                }
                            } else null
                        }
                // A pick equal to the page's current source leaves currentAudioLabel unchanged,
                // which may leave it null so qualityUrls is used.
                targetLabel?.takeIf { it.label != wsCurrentLabel }?.let { src ->
                    currentAudioLabel = src.label
                    Log.d("Welmevex", "Auto-picked audio source: ${src.label} (page current=$wsCurrentLabel)")
                }
            }
        }
        // Restore the last deliberate audio choice when it is still valid.
        // Otherwise auto-pick would silently discard the user's preference.
        val savedPlaybackMemory = restoredPlaybackApplication.peek()
        val preservedAudioLabel =
            savedPlaybackMemory?.audioLabel?.takeIf { label ->
                wsSources.any { it.label == label }
            }
        // The restored audio label overrides the auto-pick whenever that source still exists on
        // the page.
        if (preservedAudioLabel != null) {
            currentAudioLabel = preservedAudioLabel
        }
        // A restored snapshot decides the quality; otherwise the stored
        // preference is used (0 = auto).
        val preferredH =
            if (savedPlaybackMemory != null) {
                savedPlaybackMemory.qualityHeight
            } else {
                prefs.getInt("preferred_quality_v2", 0).takeIf { it > 0 }
            }
        // With a restored snapshot, its quality height (which may be null) is used even when a
        // stored preference exists. Heights listed in decoderFailedQualities are passed so the
        // chooser can skip them.
        run {
            val availableQualities = streamQualities(currentAudioLabel)
            val maxQuality = selectedTranslation?.maxHeight
            val initialQualityH =
                chooseInitialPlaybackQuality(
                    InitialPlaybackQualityRequest(
                        userPreferredQuality = preferredH,
                        availableQualities = availableQualities,
                        sourceMaxHeight = maxQuality,
                        deviceCapability =
                            PlaybackDeviceCapability(
                                isTelevision = isTelevision,
                                displayHeightPx = context.resources.displayMetrics.heightPixels,
                                isLowRam = memoryProfile.isLowRam,
                            ),
                        failedQualities = decoderFailedQualities,
                    ),
                )

            // A null initial height, or one that cannot be resolved to a stream, ends with false
            // and no stream start.
            if (initialQualityH != null) {
                // Resolve initialQualityH to an available stream quality before calling buildStreamUrl
                val res = resolvedStreamQuality(initialQualityH, currentAudioLabel)
                if (res != null) {
                    val streamUrl = buildStreamUrl(res, currentAudioLabel) ?: return false
                    currentQuality = res
                    // The profile stays selected only when the preferred height was obtained
                    // exactly; a substitute height leaves quality on auto.
                    selectedQualityProfile =
                        if (preferredH != null && preferredH == res) {
                            qualityProfiles.firstOrNull { it.height == preferredH }
                        } else {
                            null
                        }
                    Log.d(
                        "Welmevex",
                        "Initial quality: target=$res preferred=${preferredH ?: "auto"} tv=$isTelevision available=$availableQualities",
                    )
                    // Stored for later display; the last notified pair is passed in so the helper
                    // can compare against it.
                    pendingInitialQualityNotice =
                        initialQualityAdjustment(
                            requestedHeight = preferredH,
                            selectedHeight = res,
                            mappedQualities = availableQualities,
                            sourceMaxHeight = selectedTranslation?.maxHeight,
                            isRestore = savedPlaybackMemory != null,
                            previouslyNotified = lastInitialQualityNotice,
                        )
                    // Records the season, episode, translation and audio actually used, before the
                    // stream starts.
                    sessionSnapshot.applyResolved(
                        season = currentSeason.takeIf { it > 0 },
                        episode = currentEpisode.takeIf { it > 0 },
                        translationId = selectedTranslation?.id,
                        audioLabel = currentAudioLabel,
                    )
                    // Starts at pendingSeekMs when set, otherwise at 0.
                    if (!startExoStream(streamUrl, pendingSeekMs ?: 0L, loadId)) {
                        return false
                    }
                    return true
                }
            }
        }

        return false
    }

    // Runs two chained JavaScript probes: the quality map of the current source, then the
    // switchable audio sources. Staleness is checked before the first probe and again in its
    // callback, because a new load can begin while the script runs.
    fun probePageSources(
        loadId: Long,
        retryAttempt: Int = 1,
    ) {
        if (loadGate.isStale(loadId)) {
            Log.d(
                "Welmevex",
                "Stale page state ignored (load=$loadId, current=${loadGate.currentLoadId})",
            )
            return
        }
        // Quality map of the current source first, then the switchable audio sources.
        controller.evaluate(WebViewStreamResolver.QUALITY_MAP_PROBE_SCRIPT) { probeResult ->
            if (loadGate.isStale(loadId)) {
                Log.d(
                    "Welmevex",
                    "Stale page state ignored (load=$loadId, current=${loadGate.currentLoadId})",
                )
                return@evaluate
            }
            val probe = WebViewStreamResolver.parseQualityMap(probeResult.orEmpty())
            if (probe.qualityUrls.isNotEmpty()) {
                qualityUrls = probe.qualityUrls
                // When the probe lists no options, the URL heights high to low are offered
                // instead: URLs for 480 and 1080 give [1080, 480].
                val opts = probe.options.ifEmpty { probe.qualityUrls.keys.sortedDescending() }
                if (opts.isNotEmpty()) {
                    availableQualities = opts
                    Log.d("Welmevex", "Quality urls probed: ${probe.qualityUrls.keys.sorted()}")
                }
            }
            // The audio-source result goes to ProbePageSourcesCallback, which may start playback
            // or schedule the next attempt.
            controller.evaluate(WS_SOURCES_FULL_PROBE_SCRIPT) { sourceProbeResult ->
                ProbePageSourcesCallback(this, loadId, retryAttempt)(sourceProbeResult)
            }
        }
    }

    /**
     * Called when the lazy page session becomes ready. Runs the page-ready
     * script and probes the page for quality maps and audio sources.
     */
    fun onPageReady(loadId: Long = loadGate.currentLoadId) {
        if (loadGate.isStale(loadId)) {
            Log.d(
                "Welmevex",
                "Stale page state ignored (load=$loadId, current=${loadGate.currentLoadId})",
            )
            return
        }
        // pageReady is set once per load, since loadPlayer clears it, so the health note and log
        // happen only on the first ready state.
        if (!pageReady) {
            pageReady = true
            WebViewStreamResolver.notePlaybackHealthy()
            Log.d("Welmevex", "Page session ready — probing quality maps (load=$loadId)")
        }
        // The speed-reset script runs on every call, without waiting for a result, before probing
        // starts at attempt 1.
        controller.evaluate(buildPageReadyScript(), null)
        // First probe attempt.
        probePageSources(loadId, retryAttempt = 1)
    }

    /** Select one of the quality profiles offered by the current player source. */
    fun selectQualityProfile(profile: QualityProfile?) {
        // Passed to the gate as a QUALITY action with Unit as the second argument.
        playbackSourceGate.execute(PlaybackSourceAction.QUALITY, Unit) { selectQualityProfileAuthorized(profile) }
    }

    // The choice is written as the stored preference even when no switch follows. Auto (a null
    // profile) asks chooseAutoPlaybackQuality for a height, and the request is then resolved
    // against the current audio source's map.
    private fun selectQualityProfileAuthorized(profile: QualityProfile?) {
        val player = exoPlayer ?: return
        sessionSnapshot.selectQuality(profile?.height)

        // Remember the choice as the preferred quality (0 = auto).
        prefs
            .edit()
            .putInt("preferred_quality_v2", profile?.height ?: 0)
            .apply()

        val reqH = profile?.height ?: chooseAutoPlaybackQuality(
            availableQualities = streamQualities(currentAudioLabel),
            capability = PlaybackDeviceCapability(
                isTelevision = isTelevision,
                displayHeightPx = context.resources.displayMetrics.heightPixels,
                isLowRam = memoryProfile.isLowRam,
            ),
            sourceMaxHeight = selectedTranslation?.maxHeight,
            failedQualities = decoderFailedQualities,
        ) ?: return
        val targetH = resolvedStreamQuality(reqH, currentAudioLabel) ?: return
        selectedQualityProfile = profile?.takeIf { it.height == targetH }
        // A height different from the requested one produces a policy notice through
        // applyRecovery.
        initialQualityAdjustment(
            requestedHeight = profile?.height,
            selectedHeight = targetH,
            mappedQualities = streamQualities(currentAudioLabel),
            sourceMaxHeight = selectedTranslation?.maxHeight,
            isRestore = false,
            previouslyNotified = null,
        )?.let { applyRecovery(PlaybackRecoveryEvent.InitialPolicyNotice(it.message)) }

        // The same resolved height as the playing stream means no reload, though the preference
        // and notice were already updated.
        if (targetH == currentQuality) return
        val newUrl = buildStreamUrl(targetH, currentAudioLabel)
        if (newUrl == null) return

        Log.d("Welmevex", "Quality switch (proxy): $currentQuality -> $targetH")
        currentQuality = targetH

        // The position is read before the source changes, so the new stream resumes at the same
        // point.
        val pos = player.currentPosition
        // A pending handoff is cancelled, and a fresh stream starts at the queued seek when
        // present, otherwise at the player's position.
        if (legacyHandoff.isPending(loadGate.currentLoadId)) {
            legacyHandoff.cancel()
            // The pending codec handoff is dropped; the new quality starts
            // a fresh ExoPlayer stream.
            startExoStream(newUrl, pendingSeekMs ?: pos)
            return
        }
        clearLegacyExoSource(player)
        // Keep using ExoPlayer (not WebView) for quality changes.
        player.setMediaItem(MediaItem.fromUri(newUrl), pos.coerceAtLeast(0L))
        player.prepare()
        // Uses the source-start intent rather than the raw intent value, as the initial start
        // does.
        player.playWhenReady = playbackIntent.playWhenReadyForSourceStart()
    }

    fun selectAudio(source: WsAudioSource) {
        // Passed to the gate as an AUDIO action with Unit as the second argument.
        playbackSourceGate.execute(PlaybackSourceAction.AUDIO, Unit) {
            selectAudioAuthorized(source)
        }
    }

    // Selecting the active label does nothing. The current height is kept, with 0 treated as no
    // preference, and resolved against the new source's own quality map.
    private fun selectAudioAuthorized(track: WsAudioSource) {
        val p = exoPlayer ?: return
        if (track.label == currentAudioLabel) return
        val quality = currentQuality.takeIf { it > 0 }
        val targetUrl = buildStreamUrl(quality, track.label) ?: return

        Log.d("Welmevex", "Audio source switch (proxy): $currentAudioLabel -> ${track.label}")
        currentAudioLabel = track.label
        sessionSnapshot.selectAudio(track.label)
        // Failed heights are reset because they were recorded for the previous source's streams.
        decoderFailedQualities = emptySet()
        PlayerPreferences.setPreferredAudioLabel(prefs, track.label)
        val pos = p.currentPosition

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
        // Unlike the quality switch, this applies the raw intent value, not the source-start
        // intent.
        p.playWhenReady = playbackIntent.value
    }

    // Begins a new load id or skips when loadGate refuses one. It then resets the per-load state,
    // arms the watchdog and starts the WebView load. In parallel it fetches page info for
    // translations and series data.
    fun loadPlayer(url: String, seekToMs: Long?, isUserAction: Boolean = false) {
        val loadId = loadGate.beginLoad(isUserAction) ?: run {
            Log.d("Welmevex", "loadPlayer skipped: another load in flight")
            playbackIntent.cancelSourceReload()
            return
        }
        logLegacyPlayback(loadId, "load")
        legacyHandoff.cancel()
        if (legacyDecoderHandoff) {
            // In legacy mode the old Exo source is released on the player's own looper. The
            // current playWhenReady is recorded before pausing so the new source can restore it.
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
        // Everything probed or decided for the previous page is cleared here, so
        // maybeStartExoPlayer cannot start from stale URLs or labels.
        applyRecovery(PlaybackRecoveryEvent.SourceLoadStarted)
        pendingInitialQualityNotice = null
        resolveBusy = true
        pageReady = false
        streamStarted = false
        endHandled = false
        autoAdvanceCancelled = false
        autoAdvanceCountdown = 0
        nearEpisodeEnd = false
        // Becomes the start position of the stream that this load eventually prepares.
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
            // Runs on the main dispatcher without a redispatch when already on main. The gate,
            // load id and slot waiter are passed so the page load can be held back or skipped once
            // the load is superseded.
            coroutineScope.launch(Dispatchers.Main.immediate) {
                try {
                    loadWhenCurrent(
                        loadGate,
                        loadId,
                        ::waitForResolveSlot,
                        LoadControllerAction(this@PlayerStateHolder, url, loadId),
                    )
                } catch (error: CancellationException) {
                    // On cancellation the reload intent is dropped, and the exception is rethrown
                    // so cancellation still propagates.
                    playbackIntent.cancelSourceReload()
                    throw error
                }
            }
        }
        // Page info is fetched independently of the WebView load; results are discarded when the
        // load was superseded meanwhile.
        coroutineScope.launch {
            val resolver = WebViewStreamResolver(context, sessionHttpClient)
            val info = resolver.fetchPlayerPageInfo(
                url,
                refererUrl,
                readQueryParam(url, "translation"),
            )
            if (loadGate.isStale(loadId)) return@launch
            if (info.translations.isNotEmpty()) {
                balancerTranslations = info.translations
            }
            info.seriesInfo?.let { seriesInfo = it }
            // selectedTranslation changes only when the URL matches one of the fetched
            // translations.
            matchTranslationByUrl(info.translations, url)?.let { selectedTranslation = it }
        }
    }

    // Returns early after the first run and when the gate blocks the INITIAL_STREAM action.
    fun startInitialPlayback() {
        if (initialLoadStarted) return
        if (!playbackSourceGate.execute(PlaybackSourceAction.INITIAL_STREAM, false, StartInitialPlaybackAction)) return
        // Set only after the gate allowed the start, so a blocked call can be tried again later.
        initialLoadStarted = true
        val currentIframe = iframeUrl
        // A missing iframe URL ends in a terminal error; initialLoadStarted stays true, so
        // retryAfterError is needed to try again.
        if (currentIframe.isNullOrBlank()) {
            applyRecovery(PlaybackRecoveryEvent.TerminalFailure("Не указан адрес плеера"))
            return
        }
        coroutineScope.launch {
            applyRecovery(PlaybackRecoveryEvent.SourceLoadStarted)
            try {
                // The preferred translation is applied to the iframe URL before fetching page
                // info, so the page is asked for that translation.
                val urlWithPreferredTranslation = preferredTranslation
                    ?.let { opt -> buildTranslationIframeUrl(currentIframe, opt) }
                    ?: currentIframe

                val resolver = WebViewStreamResolver(context, sessionHttpClient)
                val currentTranslationId = readQueryParam(urlWithPreferredTranslation, "translation")
                val pageInfo = resolver.fetchPlayerPageInfo(
                    playerUrl = urlWithPreferredTranslation,
                    referer = refererUrl,
                    requestedTranslation = currentTranslationId
                )

                if (pageInfo.translations.isNotEmpty()) {
                    balancerTranslations = pageInfo.translations
                }

                if (pageInfo.seriesInfo != null) {
                    seriesInfo = pageInfo.seriesInfo!!
                    val snapshotSeason = restoredSnapshot?.season
                    val snapshotEpisode = restoredSnapshot?.episode
                    // The restored season and episode are used only when the page's episode list
                    // contains them; otherwise the page's active episode is taken.
                    val hasSnapshotEpisode = snapshotSeason != null &&
                        snapshotEpisode != null &&
                        pageInfo.seriesInfo!!.episodes.any { episode ->
                            episode.season == snapshotSeason && episode.episode == snapshotEpisode
                        }
                    if (hasSnapshotEpisode) {
                        currentSeason = snapshotSeason!!
                        currentEpisode = snapshotEpisode!!
                    } else {
                        currentSeason = pageInfo.seriesInfo!!.activeSeason
                        currentEpisode = pageInfo.seriesInfo!!.activeEpisode
                    }
                }

                // For a restored episode, that episode's non-empty translation list is used for
                // matching instead of the page-wide list.
                val episodeTranslations = restoredSnapshot?.let { snapshot ->
                    val season = snapshot.season
                    val episode = snapshot.episode
                    if (season == null || episode == null) {
                        null
                    } else {
                        pageInfo.seriesInfo?.episodes
                            ?.firstOrNull { it.season == season && it.episode == episode }
                            ?.translations
                            ?.takeIf { it.isNotEmpty() }
                    }
                }
                val displayTranslations = episodeTranslations ?: pageInfo.translations
                val snapshotTranslationId = restoredSnapshot?.translationId
                // A restored translation id is honoured only for an option that has a balancer id
                // or its own iframe URL. It is first looked up in the episode or page list, then
                // checked against preferredTranslation with the same id.
                val initialTranslation = snapshotTranslationId?.let { snapshotId ->
                    displayTranslations
                        .firstOrNull { it.id == snapshotId && (it.idFromBalancer || !it.iframeUrl.isNullOrBlank()) }
                    ?: preferredTranslation
                        ?.takeIf { it.id == snapshotId && (it.idFromBalancer || !it.iframeUrl.isNullOrBlank()) }
                }
                // Computed only when the snapshot named a translation; the helper receives the
                // chosen id, which is null when it was not found.
                val fallbackMessage = snapshotTranslationId
                    ?.let { restoredTranslationFallbackMessage(restoredSnapshot, initialTranslation?.id) }
                val preferredTranslationName = PlayerPreferences.getPreferredTranslationName(prefs)
                // Fallback chain: restored translation, the caller's preferred translation
                // resolved against the list, a translation matching the URL, then a default chosen
                // with the stored translation name.
                val chosenTranslation = initialTranslation
                    ?: resolvePreferredTranslation(preferredTranslation, displayTranslations)
                    ?: matchTranslationByUrl(pageInfo.translations, urlWithPreferredTranslation)
                    ?: pickDefaultTranslation(displayTranslations, preferredTranslationName)
                if (chosenTranslation != null) {
                    selectedTranslation = chosenTranslation
                }

                val finalSeason = if (pageInfo.seriesInfo != null) currentSeason else 0
                val finalEpisode = if (pageInfo.seriesInfo != null) currentEpisode else 0

                val urlWithTranslation = chosenTranslation?.let { opt ->
                    buildSeriesTranslationUrl(
                        baseIframeUrl = urlWithPreferredTranslation,
                        season = finalSeason,
                        episode = finalEpisode,
                        option = opt
                    )
                } ?: urlWithPreferredTranslation

                // Restored positions go through restoredPositionForAvailableEpisode with the
                // page's episode set; a null result or no snapshot falls back to startPositionMs.
                val seekPositionMs = restoredSnapshot
                    ?.let { snapshot ->
                        val episodes = pageInfo.seriesInfo?.episodes.orEmpty()
                        restoredPositionForAvailableEpisode(
                            snapshot = snapshot,
                            availableEpisodes = episodes.map { PlaybackEpisode(it.season, it.episode) }.toSet(),
                        )
                    }
                    ?: startPositionMs

                // The translation name is stored as a preference only when the caller supplied a
                // preferred translation.
                if (preferredTranslation != null) {
                    selectedTranslation?.name?.takeIf { it.isNotBlank() }?.let {
                        PlayerPreferences.setPreferredTranslationName(prefs, it)
                    }
                }

                Log.d(
                    "Welmevex",
                    "WebPlayer start: url=$urlWithTranslation translation=${selectedTranslation?.name}" +
                        " s${finalSeason}e$finalEpisode seek=${startPositionMs}ms"
                )
                // A position of 0 is passed as null, so the stream starts from the beginning.
                loadPlayer(urlWithTranslation, seekToMs = seekPositionMs.takeIf { it > 0L }, isUserAction = false)
                // Applied after loadPlayer, whose own SourceLoadStarted event has then already
                // gone through the reducer.
                fallbackMessage?.let { reason ->
                    applyRecovery(PlaybackRecoveryEvent.FallbackStarted(reason))
                }
            } catch (e: Exception) {
                // Cancellation drops the reload intent and is rethrown; any other exception
                // becomes a terminal error with its message.
                if (e is CancellationException) {
                    playbackIntent.cancelSourceReload()
                    throw e
                }
                Log.e("Welmevex", "startInitialPlayback failed: ${e::class.java.simpleName}: ${e.message}", e)
                resolveBusy = false
                loadGate.onError(loadGate.currentLoadId)
                playbackIntent.cancelSourceReload()
                applyRecovery(
                    PlaybackRecoveryEvent.TerminalFailure(
                        e.message ?: "Не удалось загрузить видео",
                    ),
                )
            }
        }
    }

    fun retryAfterError() {
        // Passed to the gate as a RETRY action with Unit as the second argument.
        playbackSourceGate.execute(PlaybackSourceAction.RETRY, Unit, startSource = { retryAfterErrorAuthorized() })
    }

    private fun retryAfterErrorAuthorized() {
        // During balancer cooldown nothing reloads, and the remaining time is shown rounded up to
        // whole seconds: 1500 ms shows 2.
        val cooldownMs = WebViewStreamResolver.cooldownRemainingMs()
        if (cooldownMs > 0L) {
            playbackIntent.cancelSourceReload()
            applyRecovery(
                PlaybackRecoveryEvent.TerminalFailure(
                    "Подождите ещё ${(cooldownMs + 999) / 1000} сек — балансер временно " +
                        "ограничил запросы.",
                )
            )
            return
        }
        val bestIframe = activeIframeUrl ?: iframeUrl
        // Reloads the last page at the current position as a user action. Without any URL it
        // clears initialLoadStarted and bumps initAttempt, which re-runs startInitialPlayback
        // through its effect.
        if (!bestIframe.isNullOrBlank()) {
            resolveBusy = false
            exoErrorRetried = false
            loadPlayer(
                url = bestIframe,
                seekToMs = currentPos.takeIf { it > 0L },
                isUserAction = true,
            )
        } else {
            initialLoadStarted = false
            initAttempt++
        }
    }

    // Returns the gate's result, with false passed as the second argument.
    fun switchTranslation(option: TranslationOption): Boolean =
        playbackSourceGate.execute(PlaybackSourceAction.TRANSLATION, false, startSource = { switchTranslationAuthorized(option) })

    // ------------------------------------------------------------------
    // Series support
    // ------------------------------------------------------------------

    /**
     * Switch to a different translation while preserving the current playback position
     * (within the same episode). Returns true when a new source was loaded.
     */
    private fun switchTranslationAuthorized(option: TranslationOption): Boolean {
        // Returns false without any URL. Season and episode are 0 for a movie, which also enables
        // the fuzzy-name fallback below.
        val base = activeIframeUrl ?: iframeUrl ?: return false
        val season = if (seriesInfo != null) currentSeason else 0
        val episode = if (seriesInfo != null) currentEpisode else 0
        // Prefer the live balancer list over [effectiveTranslations].
        val candidates = balancerTranslations.ifEmpty { effectiveTranslations }
        // The requested option is resolved against the candidate list, falling back to the option
        // itself when nothing matches.
        val resolved = resolvePreferredTranslation(option, candidates) ?: option
        // Step 1: build the URL for the resolved option.
        // Step 2: retry with the option as it was requested.
        // Step 3: movies only — fall back to a fuzzy name match against the
        // `candidates` that carry a balancer id.
        val targetUrl = buildSeriesTranslationUrl(base, season, episode, resolved)
            ?: buildSeriesTranslationUrl(base, season, episode, option)
            ?: if (season == 0 && episode == 0) {
                val balancerCandidate = candidates.firstOrNull {
                    it.idFromBalancer && translationNameScore(it.name, option.name) >= 70
                }
                if (balancerCandidate != null) {
                    buildSeriesTranslationUrl(base, 0, 0, balancerCandidate)
                } else null
            } else null
        Log.d("Welmevex",
            "Switch translation: wanted='${option.name}' -> '${resolved.name}' id=${resolved.id} " +
                "balancer=${resolved.idFromBalancer} s=${season}e=$episode target=$targetUrl")
        activeMenu = ActiveMenu.NONE
        var sourceChanged = false
        // Reloads only when a URL was built and differs from the current page. Otherwise the menu
        // just closes and false is returned.
        if (targetUrl != null && targetUrl != activeIframeUrl) {
            savePositionState()
            sourceChanged = true
            if (resolved.name.isNotBlank()) {
                PlayerPreferences.setPreferredTranslationName(prefs, resolved.name)
            }
            // The audio choice and its stored preference are cleared, since the new translation
            // brings its own audio sources.
            currentAudioLabel = null
            PlayerPreferences.setPreferredAudioLabel(prefs, null)
            selectedTranslation = resolved
            sessionSnapshot.selectTranslation(resolved.id)

            // Pause the old stream before swapping the source.
            exoPlayer?.let {
                playbackIntent.beforeSourceReload(it.playWhenReady)
                it.pause()
            }

            // Resume from the current position when there is one.
            val resumePos = pickResumePosition(override = null, current = currentPos)
            // A current position of 0 is passed as null, so the new translation starts from its
            // beginning.
            loadPlayer(targetUrl, if (resumePos > 0L) resumePos else null, true)
        }
        return sourceChanged
    }

    /**
     * Switch to a different episode keeping the currently selected translation.
     * Uses position-state key scoped to the new season:episode so each episode resumes
     * independently.
     *
     * No-op when the episode is the one already playing or does not exist in
     * [seriesInfo].
     */
    fun switchEpisode(season: Int, episode: Int): Boolean {
        // Returns false without a base URL or series info, for the episode already playing, or for
        // an episode not in the list. Otherwise the gate-mediated transition decides the result.
        val base = activeIframeUrl ?: iframeUrl ?: return false
        val info = seriesInfo ?: return false
        if (season == currentSeason && episode == currentEpisode) return false
        if (info.episodes.none { it.season == season && it.episode == episode }) return false
        return attemptEpisodeTransition(playbackSourceGate) {
            switchEpisodeAuthorized(base, season, episode)
        }
    }

    // Progress is saved before currentSeason and currentEpisode change, because savePositionState
    // derives its key from them; reversing the order would write the old position under the new
    // episode.
    internal fun switchEpisodeAuthorized(base: String, season: Int, episode: Int) {
        Log.d("Welmevex", "Episode switch: s${currentSeason}e${currentEpisode} -> s${season}e${episode}")

        // Save progress for the old episode.
        savePositionState()

        // Only a balancer-provided translation id is carried into the new episode's URL.
        val translationId = selectedTranslation?.takeIf { it.idFromBalancer }?.id
        val newUrl = SeriesInfoParser.buildEpisodeIframeUrl(base, season, episode, translationId)
        currentSeason = season
        currentEpisode = episode
        sessionSnapshot.selectEpisode(season, episode)
        episodeWatchStore.markSelected(movieId, EpisodeId(season, episode))

        // The new episode resumes from its own episode-scoped key; a missing or 0 value starts it
        // from the beginning.
        val resumePos = resumeStore.load(episodeResumeKey(movieId, season, episode)) ?: 0L

        exoPlayer?.let {
            playbackIntent.beforeSourceReload(it.playWhenReady)
            it.pause()
        }
        loadPlayer(newUrl, if (resumePos > 0) resumePos else null, true)
    }

    /**
     * Called when playback reaches the end. For series, automatically advances
     * to the next episode; otherwise saves the final position as completed.
     */
    fun onPlaybackEnded() {
        // Uses Exo's position and a positive Exo duration, falling back to the tracked state.
        // episodeEnded is true, so even a 0 position is recorded and can be classified as
        // completed.
        val closeAfterEpisodeBoundary = {
            val playedPos = exoPlayer?.currentPosition ?: currentPos
            val playedDuration = exoPlayer?.duration?.takeIf { it > 0L } ?: durationMs
            savePositionStateAt(playedPos, playedDuration, episodeEnded = true)
        }
        // The last episode, a movie (null seriesInfo), or a missing base URL ends with the
        // completed save and no transition.
        // After the user cancelled the auto-advance card the episode stays at its end.
        val next = seriesInfo?.nextOf(currentSeason, currentEpisode)?.takeUnless { autoAdvanceCancelled }
        if (next == null) {
            closeAfterEpisodeBoundary()
            return
        }
        Log.d("Welmevex", "Episode ended, auto-advancing to s${next.season}e${next.episode}")
        val base = activeIframeUrl ?: iframeUrl
        if (base == null) {
            closeAfterEpisodeBoundary()
            return
        }
        // The boundary save is passed as the second argument of the transition helper alongside
        // the episode switch.
        attemptEpisodeTransition(playbackSourceGate, closeAfterEpisodeBoundary) {
            switchEpisodeAuthorized(base, next.season, next.episode)
        }
    }

    // ------------------------------------------------------------------
    // TV remote seek-dpad handler
    // ------------------------------------------------------------------

    /**
     * Handle a KeyEvent from Compose's onPreviewKeyEvent.
     * Returns true if the event was consumed.
     *
     * A short Left/Right press seeks by 10 s when released. Holding the key
     * pauses playback and moves a scrub target with an accelerating step; the
     * seek to that target happens on release.
     */
    fun handlePreviewKeyEvent(event: KeyEvent): Boolean {
        val player = exoPlayer
        val isLeftOrRight = event.key == Key.DirectionLeft || event.key == Key.DirectionRight
        // Left and Right are taken for seeking only with a player present and no menu open. In
        // addition, either the overlay must be hidden, the scrubber focused, or a press or scrub
        // already under way.
        val overlayShown = player != null && activeMenu == ActiveMenu.NONE &&
            (!isOverlayVisible || scrubberFocused || pendingSeekKey != null || dpadScrubActive)
        if (isLeftOrRight && overlayShown && player != null) {
            notifyInteraction()
            when (event.type) {
                KeyEventType.KeyDown -> {
                    val repeatCount = event.nativeKeyEvent.repeatCount
                    // repeatCount 0 is the initial press; later values come from the system's
                    // key-repeat while the key is held.
                    if (repeatCount == 0) {
                        // First press — just record intent; preview stays frozen.
                        pendingSeekKey = event.key
                        seekHoldStartTime = System.currentTimeMillis()
                    } else {
                        // Repeat events while held move the scrub target without
                        // seeking the player.
                        if (!dpadScrubActive) {
                            // The first repeat enters scrub mode: it records whether playback was
                            // running, lets the intent tracker note a temporary pause, pauses, and
                            // starts the target at currentPos.
                            dpadScrubActive = true
                            wasPlayingBeforeScrub = player.isPlaying
                            playbackIntent.beforeTemporaryPause(player.playWhenReady)
                            player.pause()
                            scrubTargetMs = currentPos
                        }
                        val heldFor = (System.currentTimeMillis() - seekHoldStartTime).coerceAtLeast(0L)
                        // Either elapsed time or repeat count selects a tier. Example: 3000 ms
                        // held at repeat 12 gives 60_000 ms steps, and 800 ms at repeat 9 gives
                        // 30_000 ms.
                        val stepMs = when {
                            // Extreme hold: move quickly to a useful part of the timeline.
                            heldFor >= 7000L || repeatCount >= 50 -> 300_000L
                            // Hard hold: cover a quarter-length movie quickly, but still controllable by eye.
                            heldFor >= 4500L || repeatCount >= 35 -> 120_000L
                            // Cross short scenes with one or two accelerated repeat events.
                            heldFor >= 2500L || repeatCount >= 20 -> 60_000L
                            // Normal hold: 30 s steps.
                            heldFor >= 1000L || repeatCount >= 8 -> 30_000L
                            // Early repeats stay at 10 s.
                            else -> 10_000L
                        }
                        val direction = if (event.key == Key.DirectionRight) 1L else -1L
                        // Each step moves from the previous target. Example: a target of 40_000
                        // with a 60_000 step to the left clamps to 0.
                        scrubTargetMs = scrubTargetPosition(scrubTargetMs ?: currentPos, direction * stepMs, durationMs)
                    }
                    return true
                }
                KeyEventType.KeyUp -> {
                    seekHoldStartTime = 0L
                    // Releasing after a hold scrub seeks to the target, saves history, restores
                    // playback only if it was running, and clears all scrub state.
                    if (dpadScrubActive) {
                        val target = scrubTargetMs ?: seekBasePosition(player)
                        seekCurrentOrPending(player, target)
                        savePositionState()
                        if (wasPlayingBeforeScrub) player.playWhenReady = playbackIntent.value
                        scrubTargetMs = null
                        dpadScrubActive = false
                        pendingSeekKey = null
                        return true
                    }
                    // A release without a hold skips 10 s from the seek base. Example: 50_000 with
                    // Left goes to 40_000, and 5_000 with Left clamps to 0.
                    if (pendingSeekKey == event.key) {
                        // Short press: skip 10 s.
                        val direction = if (event.key == Key.DirectionRight) 1L else -1L
                        seekCurrentOrPending(player, scrubTargetPosition(seekBasePosition(player), direction * 10_000L, durationMs))
                        savePositionState()
                        pendingSeekKey = null
                        return true
                    }
                }
            }
        }
        // A KeyUp that reaches this point is not consumed, and false is returned.
        if (event.type == KeyEventType.KeyDown) {
            // True when neither the overlay nor a menu is shown.
            val overlaysHidden = !isOverlayVisible && activeMenu == ActiveMenu.NONE
            // Center and Enter are first offered to hiddenTvPlaybackAction. TOGGLE flips playback
            // and bumps the TV feedback counter, CONSUME_REPEAT swallows held repeats, and
            // anything else continues below.
            if (event.key == Key.DirectionCenter || event.key == Key.Enter) {
                // The hidden-overlay playback policy decides whether Center/Enter
                // toggles playback (with TV feedback), is consumed, or passes on.
                when (hiddenTvPlaybackAction(
                    isTv = isTelevision,
                    controlsVisible = isOverlayVisible,
                    menuOpen = activeMenu != ActiveMenu.NONE,
                    repeatCount = event.nativeKeyEvent.repeatCount,
                    playbackAvailable = streamStarted && !isLoading && errorMessage == null && player != null,
                )) {
                    HiddenTvPlaybackAction.TOGGLE -> {
                        togglePlayPause()
                        tvPlaybackFeedback = playbackIntent.value
                        tvPlaybackFeedbackSequence += 1
                        return true
                    }
                    HiddenTvPlaybackAction.CONSUME_REPEAT -> return true
                    else -> Unit
                }
            }
            // Every other key-down counts as interaction, which shows the overlay before the media
            // keys are handled.
            notifyInteraction()
            when (event.key) {
                Key.MediaPlayPause -> { togglePlayPause(); return true }
                Key.MediaPlay      -> { setUserPlaybackIntent(true); return true }
                Key.MediaPause     -> { setUserPlaybackIntent(false); savePositionState(); return true }
                // Fast-forward adds 10 s to the seek base, capped at Exo's duration when known;
                // the key is consumed even without a player.
                Key.MediaFastForward -> {
                    val p = exoPlayer ?: return true
                    val dur = p.duration
                    val target = seekBasePosition(p) + 10_000L
                    seekCurrentOrPending(p, if (dur > 0) target.coerceAtMost(dur) else target)
                    savePositionState()
                    return true
                }
                Key.MediaRewind -> {
                    val p = exoPlayer ?: return true
                    // Rewind subtracts 10 s and floors the result at 0.
                    seekCurrentOrPending(p, (seekBasePosition(p) - 10_000L).coerceAtLeast(0L))
                    savePositionState()
                    return true
                }
                else -> {
                    // Not on TV: DPAD_CENTER / ENTER toggles play/pause when no overlay
                    // or menu is visible.
                    if (!overlaysHidden || isTelevision) return false
                    if (event.key == Key.DirectionCenter || event.key == Key.Enter) {
                        togglePlayPause()
                        return true
                    }
                    return false
                }
            }
        }
        return false
    }

    // Each effect is keyed so it restarts only when its inputs change. Keys of Unit run once for
    // the holder's time in composition.
    @Composable
    fun SetupEffects(lifecycleOwner: LifecycleOwner) {
        // Start local stream proxy and create WebView once
        LaunchedEffect(Unit) {
            // The proxy starts before any stream URL is built, and its page fetcher routes /stream
            // requests through this holder.
            proxy.start()
            // Every /stream request is fetched inside the player page and pushed back to the proxy.
            proxy.pageFetcher = HolderPageFetcher(this@PlayerStateHolder)
            Log.d("Welmevex", "Local stream proxy started on port ${proxy.port}")

            // The WebView gets a fixed 1280x720 size, is shifted 5000 px left and is made almost
            // fully transparent. When the context is not an Activity the view is created but never
            // attached.
            val view = controller.createView()
            // Attach the WebView off-screen and nearly transparent.
            val activity = context as? Activity
            val contentView = activity?.findViewById<ViewGroup>(android.R.id.content)
            if (contentView != null) {
                contentView.addView(view, ViewGroup.LayoutParams(1280, 720))
                view.translationX = -5000f
                view.alpha = 0.01f
            }
        }

        // Start initial loading after WebView is created
        LaunchedEffect(viewCreated, initAttempt) {
            // Re-runs whenever initAttempt changes, which is how retryAfterError restarts a load
            // that had no URL.
            if (viewCreated) {
                startInitialPlayback()
            }
        }

        // Bridge WebPlayer state → ExoPlayer start
        LaunchedEffect(latestPageState) {
            val state = latestPageState
            // States without a load id are attributed to the current load; states with a stale
            // positive id are dropped.
            val effectiveLoadId = if (state.loadId > 0L) state.loadId else loadGate.currentLoadId
            if (state.loadId > 0L && loadGate.isStale(state.loadId)) {
                Log.d("Welmevex", "Stale page state ignored (load=${state.loadId}, current=${loadGate.currentLoadId})")
                return@LaunchedEffect
            }
            // The first ready-for-probe state of a load triggers onPageReady. Later states only
            // re-check maybeStartExoPlayer, which returns at once after the stream starts.
            if (state.readyForSourceProbe && !pageReady) {
                logLegacyPlayback(
                    effectiveLoadId,
                    "page_ready",
                    formatWebPlaybackProbe(state),
                )
                onPageReady(effectiveLoadId)
            }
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
            // A fatal main-frame error ends the load: watchdog off, handoff cancelled, loadGate
            // error, resolveBusy cleared, reload intent dropped and an error shown.
            val fatal = pageFatalError ?: return@LaunchedEffect
            resolveWatchdog.disarm()
            legacyHandoff.cancel()
            loadGate.onError(loadGate.currentLoadId)
            resolveBusy = false
            playbackIntent.cancelSourceReload()
            applyRecovery(PlaybackRecoveryEvent.TerminalFailure("Страница плеера не загрузилась: $fatal"))
        }

        // Balancer wait timer — show countdown during proxy rate-limiting
        LaunchedEffect(isLoading) {
            // The loop polls the cooldown every 500 ms only while loading, and clears the counter
            // once loading ends.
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
            // Attaches a playback listener to each new player; the returned disposable receives
            // the player and listener for cleanup.
            val p = exoPlayer ?: return@DisposableEffect onDispose {}
            val listener = PlayerPlaybackListener(this@PlayerStateHolder, p)
            p.addListener(listener)
            PlayerListenerDisposable(this@PlayerStateHolder, p, listener)
        }

        // Update current position state
        LaunchedEffect(exoPlayer) {
            // Polls every 500 ms for as long as this player is current. It mirrors position,
            // duration, buffer, playing state and video size into state, and publishes a snapshot
            // on every tick.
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
                // An unknown duration gives Long.MAX_VALUE, which keeps the near-end range check
                // false.
                val remaining = if (dur > 0) dur - p.currentPosition else Long.MAX_VALUE
                val hasNextEp = seriesInfo?.nextOf(currentSeason, currentEpisode) != null
                // True only while playing in the last 1 to 30000 ms of an episode that has a next
                // one, with the end not yet handled and auto-advance not cancelled. Example:
                // 20_000 ms remaining with a next episode sets it.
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
                    // Ten 500 ms ticks make a save roughly every 5 s, and only while the player is
                    // actually playing.
                    if (p.isPlaying) savePositionState()
                }
                delay(500)
            }
        }

        // Auto-advance countdown — starts when nearEpisodeEnd becomes true
        LaunchedEffect(nearEpisodeEnd) {
            // Counts down from 10 once per second. When nearEpisodeEnd turns false, the effect
            // restarts and returns here, which stops the countdown.
            if (!nearEpisodeEnd) return@LaunchedEffect
            autoAdvanceCountdown = 10
            while (autoAdvanceCountdown > 0 && isActive) {
                delay(1000)
                // Play now and Cancel zero the countdown: only the countdown's own last step advances.
                if (autoAdvanceCountdown == 0) return@LaunchedEffect
                autoAdvanceCountdown--
            }
            // Only a countdown that reached 0 by its own last step gets here, and it attempts the
            // gate-mediated switch to the next episode.
            if (autoAdvanceCountdown == 0 && isActive) {
                val next = seriesInfo?.nextOf(currentSeason, currentEpisode)
                if (next != null) {
                    Log.d("Welmevex", "Auto-advance countdown finished: s${next.season}e${next.episode}")
                    val sourceUrl = activeIframeUrl ?: iframeUrl
                    if (sourceUrl != null) {
                        attemptEpisodeTransition(
                            playbackSourceGate,
                            startNextEpisode = SwitchEpisodeAction(this@PlayerStateHolder, sourceUrl, next),
                        )
                    }
                }
            }
        }

        // Auto-hide controls after 5s of inactivity
        LaunchedEffect(isOverlayVisible, activeMenu, lastInteractionTime, scrubTargetMs) {
            // Hides the overlay 5 s after the last change of its keys, but not while a menu is
            // open or a scrub target exists.
            if (!isOverlayVisible) return@LaunchedEffect
            if (activeMenu != ActiveMenu.NONE) return@LaunchedEffect
            if (scrubTargetMs != null) return@LaunchedEffect
            delay(5000)
            isOverlayVisible = false
        }

        // ── Lifecycle ───────────────────────────────────────────────────
        DisposableEffect(lifecycleOwner) {
            // The handoff is told the initial foreground state, then kept in step with ON_START
            // and ON_STOP.
            legacyHandoff.setForeground(
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED),
            )
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_START) {
                    legacyHandoff.setForeground(true)
                }
                if (event == Lifecycle.Event.ON_STOP) {
                    // On stop, the intent is recorded and a snapshot is published before pausing,
                    // so both reflect the pre-pause state. The position is then saved and any
                    // held-key scrub state is cleared.
                    legacyHandoff.setForeground(false)
                    // Remember whether playback was meant to continue before pausing.
                    playbackIntent.beforeLifecyclePause(
                        exoPlayer != null && exoPlayer!!.playWhenReady,
                    )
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
            // The teardown object is the disposal result, so it runs when SetupEffects leaves
            // composition.
            PlayerTeardown(this@PlayerStateHolder)
        }

        // ── ExoPlayer init ──────────────────────────────────────────────
        LaunchedEffect(Unit) {
            // Builds the single ExoPlayer. The track selector prefers Russian audio, and media
            // loads through okHttpClient rather than the session client. Legacy mode also enables
            // decoder fallback in the renderers.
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

            val player = (
                if (legacyDecoderHandoff) {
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
                            bufferPolicy.targetBufferBytes?.let { setTargetBufferBytes(it) }
                        }
                        .build(),
                )
                .build()
            // Passing true lets ExoPlayer handle audio focus for movie media.
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                true,
            )
            player.addAnalyticsListener(object : AnalyticsListener {
                override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
                    mainHandler.post {
                        droppedVideoFrameCount += droppedFrames
                    }
                }
            })
            player.addAnalyticsListener(DecoderInitLogger(this@PlayerStateHolder))
            // Assigning the player starts the listener and polling effects keyed on exoPlayer.
            exoPlayer = player
            val tv = isTelevision
            val lowRam = memoryProfile.isLowRam
            // Total RAM converted from bytes to MiB: 2_147_483_648 bytes gives 2048.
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
