package com.welmevex.tv.ui.player

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.media3.exoplayer.ExoPlayer
import com.welmevex.tv.data.library.ContinueWatchingStore
import com.welmevex.tv.data.library.EpisodeWatchStore
import com.welmevex.tv.data.model.SeriesInfo
import com.welmevex.tv.data.model.TranslationOption
import com.welmevex.tv.data.stream.QualityProfile
import com.welmevex.tv.ui.state.SavedPlaybackSnapshot
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

internal class PlayerStateHolder(
    scope: CoroutineScope,
    private val movieId: String,
    private val startPositionMs: Long,
    val continueWatchingStore: ContinueWatchingStore,
    val episodeWatchStore: EpisodeWatchStore,
    val okHttpClient: OkHttpClient,
    val sessionHttpClient: OkHttpClient,
    val onBack: () -> Unit,
    private val legacyDecoderHandoff: Boolean,
) {
    internal val loadGate = PlayerLoadGate()
    private val restoredPlaybackApplication = RestoredPlaybackApplication(scope)

    private val restoredSnapshot: SavedPlaybackSnapshot?
        get() = restoredPlaybackApplication.peek()

    private val sessionSnapshot = PlaybackSessionSnapshotState(PlaybackSessionSnapshot())
    private val snapshotDispatcher = PlaybackSnapshotDispatcher()
    internal val playbackSourceGate = PlaybackSourceGate()

    /**
     * Replaces the callback that later published snapshots are sent to.
     */
    fun updatePlaybackSnapshotCallback(callback: (SavedPlaybackSnapshot) -> Unit) {
        snapshotDispatcher.update(callback)
    }

    fun updatePlaybackAccessCallbacks(
        canStartNewSource: () -> Boolean,
        onPlaybackBlocked: () -> Unit,
    ) {
        playbackSourceGate.updateCallbacks(
            canStartNewSource = canStartNewSource,
            onPlaybackBlocked = { _ -> onPlaybackBlocked() },
        )
    }

    /**
     * Starts true so the loading state shows before the first load has begun.
     */
    var isLoading by mutableStateOf(true)
    var errorMessage by mutableStateOf<String?>(null)
    var pageReady by mutableStateOf(false)
    var resolveBusy by mutableStateOf(false)
    var balancerWaitSec by mutableStateOf<Int?>(null)
    var initAttempt by mutableIntStateOf(0)
    var viewCreated by mutableStateOf(false)
    var exoPlayer by mutableStateOf<ExoPlayer?>(null)
    var currentPos by mutableLongStateOf(0L)
    var durationMs by mutableLongStateOf(0L)
    var bufferedPos by mutableLongStateOf(0L)
    var isPlaying by mutableStateOf(false)
    var currentVideoHeight by mutableIntStateOf(0)
    var currentVideoWidth by mutableIntStateOf(0)
    var streamStarted by mutableStateOf(false)

    // Available qualities
    var availableQualities by mutableStateOf<List<Int>>(emptyList())
    /**
     * Keyed by the same quality values as availableQualities.
     */
    var qualityUrls by mutableStateOf<Map<Int, String>>(emptyMap())
    var wsSources by mutableStateOf<List<WsAudioSource>>(emptyList())
    var wsCurrentLabel by mutableStateOf("")
    var currentQuality by mutableIntStateOf(0)
    var selectedQualityProfile by mutableStateOf<QualityProfile?>(null)
    var currentAudioLabel by mutableStateOf<String?>(null)
    // Translations
    var balancerTranslations by mutableStateOf<List<TranslationOption>>(emptyList())
    var selectedTranslation by mutableStateOf<TranslationOption?>(null)
    /** Currently active iframe URL. */
    var activeIframeUrl by mutableStateOf<String?>(null)

    // Series navigation
    var seriesInfo by mutableStateOf<SeriesInfo?>(null)
    var currentSeason by mutableIntStateOf(0)
    var currentEpisode by mutableIntStateOf(0)

    internal val playbackIntent = PlaybackIntentTracker()

    // Overlay and scrubbing
    var isOverlayVisible by mutableStateOf(false)
    var activeMenu by mutableStateOf(ActiveMenu.None)
    var lastInteractionTime by mutableLongStateOf(0L)
    var scrubTargetMs by mutableStateOf<Long?>(null)
    var scrubberFocused by mutableStateOf(false)
    var pendingSeekKey by mutableStateOf<Key?>(null)
    var seekHoldStartTime by mutableLongStateOf(0L)
    var dpadScrubActive by mutableStateOf(false)
    var wasPlayingBeforeScrub by mutableStateOf(false)
    var endHandled by mutableStateOf(false)
    var pendingSeekMs by mutableStateOf<Long?>(null)
    var initialLoadStarted by mutableStateOf(false)
    var exoErrorRetried by mutableStateOf(false)
    var playbackNotice by mutableStateOf<String?>(null)
    var tvPlaybackFeedback by mutableStateOf<Boolean?>(null)
    var tvPlaybackFeedbackSequence by mutableLongStateOf(0L)

    // Episode end and auto-advance
    var nearEpisodeEnd by mutableStateOf(false)
    var autoAdvanceCountdown by mutableIntStateOf(0)
    var autoAdvanceCancelled by mutableStateOf(false)
    var videoScaleMode by mutableStateOf(VideoScaleMode.Fit)
    var showRemainingTime by mutableStateOf(false)

    // Resolver page state
    var latestPageState by mutableStateOf(WebPlayerState())
    /**
     * Holds the HTTP status code together with its text.
     */
    var pageHttpError by mutableStateOf<Pair<Int, String>?>(null)
    var pageFatalError by mutableStateOf<String?>(null)

    internal fun applyRecovery(event: PlaybackRecoveryEvent) {
        // All three fields are read and written back together so the notice, the terminal error
        // and the loading flag always come from one reducer result.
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

    /**
     * playWhenReady defaults to the current playback intent, so callers override it only when the
     * snapshot must record a different intent.
     */
    private fun publishPlaybackSnapshot(
        positionMs: Long?,
        playWhenReady: Boolean = playbackIntent.value,
    ) {
        // Season and episode of 0 are passed as null, so a film and an unset episode produce the
        // same snapshot fields.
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
        // Every published snapshot goes through sessionSnapshot.capture before it reaches the
        // dispatcher's current callback.
        snapshotDispatcher.publish(sessionSnapshot.capture(snapshot))
    }

    // Position is only meaningful once a stream started or a media item is loaded.
    internal fun snapshotPosition(player: ExoPlayer?): Long? =
        if (player != null && (streamStarted || player.currentMediaItem != null)) {
            // Clamped so a negative player position is stored as 0.
            player.currentPosition.coerceAtLeast(0L)
        } else {
            // Null means no position is known, as opposed to a real position of 0.
            null
        }

    internal fun logLegacyPlayback(loadId: Long, phase: String, details: String = "") {
        // Logs only when the legacy decoder handoff is on, the load id is positive and the load is
        // still current, so lines from superseded loads are dropped.
        if (legacyDecoderHandoff && loadId > 0L && loadGate.isCurrent(loadId)) {
            Log.i("Welmevex", "PlaybackDiag load=$loadId phase=$phase $details")
        }
    }
}
