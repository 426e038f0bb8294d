package com.welmevex.tv.ui.player

import android.os.Build
import android.util.Log
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.welmevex.tv.data.library.EpisodeId
import com.welmevex.tv.data.library.MediaRef
import com.welmevex.tv.data.model.TranslationOption
import com.welmevex.tv.data.resume.episodeResumeKey
import com.welmevex.tv.data.resume.saveEpisodeResumePosition
import com.welmevex.tv.data.stream.LocalStreamProxy
import com.welmevex.tv.data.stream.QualityProfile
import com.welmevex.tv.data.stream.WebViewStreamResolver
import com.welmevex.tv.data.stream.buildMenuQualityProfiles
import com.welmevex.tv.data.stream.buildSeriesTranslationUrl
import com.welmevex.tv.data.stream.qualityMenuForTranslation
import com.welmevex.tv.data.stream.sortTranslationsForMenu
import com.welmevex.tv.data.util.UrlUtils
import com.welmevex.tv.ui.state.SavedPlaybackSnapshot
import kotlinx.coroutines.Job

@Stable
class PlayerStateHolder private constructor(
    private val input: PlayerInput,
    private val controller: WebPlayerController,
    private val loadGate: PlayerLoadGate,
    private val playbackSourceGate: PlaybackSourceGate,
    private val playbackIntent: PlaybackIntentTracker,
    private val legacyHandoff: LegacyTvDecoderHandoff,
    private val resolveWatchdog: ResolveWatchdog,
    private val proxy: LocalStreamProxy,
    private val playbackPositionSampleForInstrumentation: (() -> PlaybackPositionSampleForInstrumentation?)? = null,
) {
    private val title = input.title
    private val posterUrl = input.posterUrl
    private val iframeUrl = input.iframeUrl
    private val movieId = input.movieId
    private val resumeStore = input.resumeStore
    private val continueWatchingStore = input.continueWatchingStore
    private val episodeWatchStore = input.episodeWatchStore
    private val translations = input.translations
    private val onBack = input.onBack
    private val legacyDecoderHandoff = input.hasLegacyBridge
    private val restoredSnapshot: SavedPlaybackSnapshot? = input.restoredSnapshot

    // ── Extraction override ───────────────────────────────────────────────────
    var qualityUrls by mutableStateOf(restoredSnapshot?.qualityUrls ?: emptyMap<Int, String>())
    var wsSources by mutableStateOf(restoredSnapshot?.wsSources ?: emptyList<WsAudioSource>())
    var seriesInfo by mutableStateOf(restoredSnapshot?.seriesInfo)

    // ── Player state ──────────────────────────────────────────────────────────
    var playerState by mutableStateOf(
        PlayerState(phase = PlayerPhase.LOADING, systemNotice = "Готовим поток…"),
    )
    var currentQuality by mutableIntStateOf(restoredSnapshot?.currentQuality ?: Q2160)
    var preferredQualityOverride by mutableStateOf<QualityProfile?>(null)
    var balancerTranslations by mutableStateOf(restoredSnapshot?.balancerTranslations ?: emptyList())
    var currentSeason by mutableIntStateOf(restoredSnapshot?.season ?: 0)
    var currentEpisode by mutableIntStateOf(restoredSnapshot?.episode ?: 0)
    var availableQualities by mutableStateOf(emptyList<Int>())
    var loading by mutableStateOf(true); var playing by mutableStateOf(false)
    var buffering by mutableStateOf(false); var ended by mutableStateOf(false)
    var currentPos by mutableLongStateOf(0L); var durationMs by mutableLongStateOf(0L)
    var error by mutableStateOf<String?>(null)

    internal var exoProbeLoadId = 0L

    var streamStarted by mutableStateOf(false)
    var resolveBusy by mutableStateOf(false)

    // ── UI state ──────────────────────────────────────────────────────────────
    // Letterbox ↔ cover, toggled by toggleScaleMode().
    var videoScaleMode by mutableStateOf(VideoScaleMode.Fit)

    // Time-display mode: elapsed (false) ↔ remaining (true).
    var showRemainingTime by mutableStateOf(false)
    var overlayVisible by mutableStateOf(false)
    var activeMenu by mutableStateOf(ActiveMenu.NONE)
    var lastInteractionTime by mutableLongStateOf(0L)

    var scrubTargetMs by mutableStateOf<Long?>(null)
    var pendingSeekKey: Key? by mutableStateOf(null)
    var dpadScrubActive by mutableStateOf(false)
    var wasPlayingBeforeScrub by mutableStateOf(false)

    // Target of a seek made while the legacy handoff is still pending; it is shown
    // as the current position and cleared once a source has been prepared.
    var pendingSeekMs: Long? by mutableStateOf(null)

    private val restoredPlaybackApplication = RestoredPlaybackApplication(
        restoredSnapshot = restoredSnapshot,
        currentEpisodeIsResolved = { currentSeason > 0 && currentEpisode > 0 },
        applySnapshot = { restored ->
            pendingSeekMs = restored.positionMs.takeIf { it > 0L }
            if (restored.translationUrl.isBlank() && restored.qualityUrls.isEmpty() && restored.wsSources.isEmpty()) {
                // A snapshot with no translation URL and no extracted sources is replayed in the
                // web player, queued as pendingUrl until the controller is ready. Otherwise the
                // restored stream is treated as already started.
                if (controller.isReady) controller.loadAndPlay(restored.displayUrl) else controller.pendingUrl = restored.displayUrl
            } else {
                proxyFetchedUrl = restored.displayUrl
                publishPlaybackSnapshot(restored.positionMs, true)
                streamStarted = true
                resolveWatchdog.disarm()
                loadGate.onPlaybackStarted()
                buffering = false
                resolveBusy = false
            }
        },
        onPlaybackRestored = { positionMs, isPlaying ->
            publishPlaybackSnapshot(positionMs, isPlaying)
            episodeResumeHintMs(positionMs)?.let { hint -> playbackNotice = "Сохранено ${formatDuration(hint, false)}" }
        },
        onPlaybackAdvanced = { restoredPos, isPlaying ->
            publishPlaybackSnapshot(restoredPos, isPlaying)
        },
    )

    internal var proxyFetchedUrl by mutableStateOf<String?>(null)
    internal val effectivePageUrl: String get() = iframeUrl
    var playbackNotice by mutableStateOf<String?>(null)
    var voicedDownTransitionToastJob: Job? = null

    fun downloadAuthHeaders(): Map<String, String> {
        // An empty header map counts as absent. The headers are copied into a new mutable map, so
        // the defaults below never write into the download context.
        val upstream = input.downloadContext
            ?.requestHeaders
            ?.takeIf { it.isNotEmpty() }
            ?.toMutableMap()
            ?: mutableMapOf()

        upstream["User-Agent"] = upstream["User-Agent"] ?: StreamObserver.COMMON_USER_AGENT
        upstream["Accept"] = upstream["Accept"] ?: "*/*"
        val origin = input.downloadContext?.sourcePageUrl ?: "https://rezka.ag"
        val originUri = origin.toUri()
        upstream["Referer"] = upstream["Referer"] ?: "$origin/"
        upstream["Origin"] = upstream["Origin"] ?: "${originUri.scheme}://${originUri.host}"
        // The headers are round-tripped through the proxy header encoding, so the caller gets them
        // in the same form the proxy decodes.
        return HeaderUtils.decodeProxyHeaders(HeaderUtils.encodeProxyHeaders(upstream, includeHeaderChecksum = false))
    }

    val effectiveTranslations: List<TranslationOption>
        get() {
            val fromSeriesInfo = seriesInfo
                ?.episodes
                ?.firstOrNull { it.season == currentSeason && it.episode == currentEpisode }
                ?.translations
            val resolved = fromSeriesInfo ?: emptyList()
            // Fallback order: this episode's translations, then the balancer's list, then the
            // input list.
            return resolved.ifEmpty { balancerTranslations.ifEmpty { translations } }
        }

    val availableTranslations: List<TranslationOption>
        get() {
            val sourceUrl = activeIframeUrl ?: iframeUrl ?: ""
            // Non-series content passes season and episode as 0 when building translation URLs.
            val season = if (seriesInfo != null) currentSeason else 0
            val episode = if (seriesInfo != null) currentEpisode else 0
            return effectiveTranslations
                .filter { buildSeriesTranslationUrl(sourceUrl, season, episode, it) != null }
                .let(::sortTranslationsForMenu)
        }

    val qualityProfiles: List<QualityProfile>
        get() = buildMenuQualityProfiles(qualityMenuForTranslation(selectedTranslation, availableQualities), emptyList())

    val effectiveSelectedProfile: QualityProfile
        get() = effectiveQualityProfile(selectedQualityProfile, currentQuality, qualityProfiles)

    val playbackSpeed: Float get() = speedOptions[speedIndex]

    val posterUrlString: String?
        get() = posterUrl?.ifBlank { null }

    val timelinePositionMs: Long
        get() = scrubTargetMs ?: currentPos

    /**
     * An unknown duration gives 0. Otherwise the value is clamped to 0..1, so a scrub target past
     * the end shows 1.
     */
    val progress: Float
        get() = if (durationMs > 0) (timelinePositionMs / durationMs.toFloat()).coerceIn(0f, 1f) else 0f

    val timeText: String
        get() = "${formatDuration(timelinePositionMs, false)} / ${formatDuration(durationMs, false)}"

    val bufferedProgress: Float
        get() = (if (durationMs > 0) (currentPos + 8_000L).toFloat() / durationMs.toFloat() else 0f).coerceIn(0f, 1f)

    /**
     * Episodes are deduplicated by season, episode and lowercased title. An empty season yields
     * one placeholder episode, numbered from currentEpisode or 1. durationMs is replaced by the
     * resume hint.
     */
    val episodesForCurrentSeason: List<SeriesEpisode>
        get() = seriesInfo?.episodes.orEmpty()
            .filter { it.season == currentSeason }
            .distinctBy { Triple(it.season, it.episode, it.title.lowercase()) }
            .ifEmpty { listOf(SeriesEpisode(currentSeason, currentEpisode.takeIf { it > 0 } ?: 1, "Episode ${currentEpisode.takeIf { it > 0 } ?: 1}")) }
            .map { it.copy(durationMs = episodeResumeHintMs(it.season, it.episode)) }
            .sortedBy { it.episode }

    val activePlaybackError: String?
        get() = playbackNotice ?: error

    val toastMessage: String?
        get() = when {
            // Only NO_MORE_EPISODES is matched against the combined value. The STREAM codes are
            // matched against error alone, so their frozen messages win even while a
            // playbackNotice is set.
            activePlaybackError == "NO_MORE_EPISODES" -> "NO_MORE_EPISODES"
            error == "STREAM:ALL_QUALITIES_LOCKED" -> "Доступ к качеству ограничен · заморожено"
            error == "STREAM:DRM_UNSUPPORTED" -> "DRM не поддерживается · заморожено"
            error == "STREAM:POPUP_LIMIT" -> "Лимит окон не пройден · заморожено"
            error == "STREAM:MAX_QUALITY" -> "Видео только ≤${streamTargetQuality ?: currentQuality}p · Авто заморожено"
            else -> activePlaybackError
        }

    // ── Episode-scoped resume keys ────────────────────────────────────────────
    // Resume state is scoped to the current season/episode whenever one can be found.
    private fun episodeIdForHistory(): EpisodeId? = when {
        // Lookup order: current season and episode, then the restored snapshot, then a series
        // fragment parsed from movieId or iframeUrl, then the last selection stored for movieId.
        currentSeason > 0 && currentEpisode > 0 -> EpisodeId(currentSeason, currentEpisode)
        restoredSnapshot?.season != null && restoredSnapshot.episode != null &&
            restoredSnapshot.season > 0 && restoredSnapshot.episode > 0 ->
            EpisodeId(restoredSnapshot.season, restoredSnapshot.episode)
        else ->
            (UrlUtils.parseSeriesFragment(movieId) ?: UrlUtils.parseSeriesFragment(iframeUrl))
                ?.let { EpisodeId(it.first, it.second) }
                ?: episodeWatchStore.lastSelected(movieId)
    }

    fun episodeMovieId(): String {
        val id = episodeIdForHistory() ?: return movieId
        // Falls back to the plain movieId when no episode is known or no episode key can be built.
        return episodeResumeKey(movieId, id.season, id.episode) ?: movieId
    }

    fun notifyInteraction() {
        overlayVisible = true
        lastInteractionTime = System.currentTimeMillis()
    }

    fun cancelScrub() {
        scrubTargetMs = null
        dpadScrubActive = false
        pendingSeekKey = null
    }

    fun closeMenu() {
        activeMenu = ActiveMenu.NONE
    }

    fun commitScrub() {
        scrubTargetMs?.let { target ->
            exoPlayer?.let { player ->
                seekCurrentOrPending(player, target)
            }
            savePositionState()
            // Playback resumes only if it was playing before the scrub, and then follows the
            // intent tracker rather than forcing play.
            if (wasPlayingBeforeScrub) exoPlayer?.playWhenReady = playbackIntent.value
            scrubTargetMs = null
        }
    }

    fun togglePlayPause() {
        // The toggle is based on the tracked user intent, not on the player's current state.
        val nextPlaying = !playbackIntent.value
        setUserPlaybackIntent(nextPlaying)
        if (!nextPlaying) {
            // Position is saved only on pause.
            savePositionState()
        }
    }

    fun seekBy(deltaMs: Long) {
        val player = exoPlayer ?: return
        // An unknown duration blocks relative seeks, even while a handoff is pending.
        if (durationMs <= 0L) return
        val basePos = seekBasePosition(player)
        seekToPosition(touchDoubleTapTarget(basePos, durationMs, deltaMs >= 0L))
        playbackNotice = if (deltaMs >= 0L) "+10 секунд" else "−10 секунд"
        notifyInteraction()
    }

    fun seekToPosition(positionMs: Long) {
        val player = exoPlayer ?: return
        // Prefer Exo's own duration, fall back to the state-tracked duration.
        val playerDuration = player.duration
        val safeDuration = if (playerDuration > 0L) playerDuration else durationMs
        // With no known duration a seek is still allowed, but only while the handoff for the
        // current load is pending.
        if (safeDuration <= 0L && !legacyHandoff.isPending(loadGate.currentLoadId)) return
        // Only clamp to the known duration; when it is unknown just keep the target non-negative.
        val target = if (safeDuration > 0L) positionMs.coerceIn(0L, safeDuration) else positionMs.coerceAtLeast(0L)
        seekCurrentOrPending(player, target)
        currentPos = target
        savePositionStateAt(target, safeDuration)
        publishPlaybackSnapshot(target)
    }

    private fun seekBasePosition(player: ExoPlayer): Long =
        legacyHandoff.pendingPositionMs(loadGate.currentLoadId) ?: player.currentPosition

    private fun seekCurrentOrPending(player: ExoPlayer, positionMs: Long) {
        // When the legacy handoff takes the target, Exo is not seeked; the target is kept in
        // pendingSeekMs and shown as the position until a source is prepared.
        if (legacyHandoff.seekPendingTo(positionMs)) {
            pendingSeekMs = positionMs.coerceAtLeast(0L)
            // Show the pending target as the current position.
            currentPos = pendingSeekMs ?: 0L
            publishPlaybackSnapshot(currentPos)
        } else {
            player.seekTo(positionMs)
        }
    }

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

    fun savePositionState() {
        // When the instrumentation sampler is set it fully replaces reading the player. A null
        // sample saves nothing and does not fall back to the player.
        playbackPositionSampleForInstrumentation?.let { sampleForInstrumentation ->
            val sample = sampleForInstrumentation() ?: return
            savePositionStateAt(sample.positionMs, sample.durationMs)
            return
        }
        val player = exoPlayer ?: return
        // A pending handoff position is saved in place of Exo's position.
        savePositionStateAt(seekBasePosition(player), player.duration)
    }

    private fun savePositionStateAt(positionMs: Long, durationMs: Long, episodeEnded: Boolean = false) {
        // Non-positive positions are ignored unless the episode ended, which lets COMPLETED be
        // recorded at position 0.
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
            // The last selection is marked for every disposition, including REMOVE.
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
                // Reached with a non-positive position only when the episode ended, so such an
                // ACTIVE result stores nothing.
                if (positionMs <= 0L) return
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
        savePositionState()
        onBack()
    }

    private fun streamQualityMap(audioLabel: String? = null): Map<Int, String> {
        val selectedSource = when {
            audioLabel.isNullOrBlank() -> null
            else -> wsSources.firstOrNull { it.label == audioLabel }
        }
        // A source chosen by audio label is used only when it has quality URLs; otherwise the
        // top-level map is used.
        return selectedSource?.qualityUrls?.takeIf { it.isNotEmpty() } ?: qualityUrls
    }

    internal fun streamQualities(audioLabel: String? = null): List<Int> =
        streamQualityMap(audioLabel).keys.filter { it > 0 }.distinct().sortedDescending()

    private fun resolvedStreamQuality(targetQuality: Int?, audioLabel: String? = null): Int? {
        val qualityMap = streamQualityMap(audioLabel)
        if (qualityMap.isEmpty()) return null
        val qualities = qualityMap.keys.sorted()
        val chosen = WebViewStreamResolver.chooseTargetQuality(qualities, 0, targetQuality)
        // When the chooser finds no match, the highest available quality is used.
        return chosen ?: qualityMap.keys.maxOrNull()
    }

    fun buildStreamUrl(targetQuality: Int?, audioLabel: String? = null): String? {
        val qualityMap = streamQualityMap(audioLabel)
        if (qualityMap.isEmpty()) return null
        val quality = resolvedStreamQuality(targetQuality, audioLabel) ?: return null
        // A chosen quality with no URL falls back to the highest quality's URL.
        val sourceUrl = qualityMap[quality] ?: qualityMap.keys.maxOrNull()?.let { qualityMap[it] } ?: return null
        return proxy.proxyUrlFor(sourceUrl)
    }

    fun startExoStream(proxyUrl: String, seekToMs: Long, loadId: Long = loadGate.currentLoadId): Boolean {
        val player = exoPlayer ?: return false
        // A stale load id returns false without touching the player.
        if (loadGate.isStale(loadId)) {
            return false
        }

        // The probe id is zeroed before the old source is cleared and only set to loadId
        // afterwards, so anything reading exoProbeLoadId during the clear sees no load rather than
        // the new one.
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
            // The restored snapshot is consumed once a real source has been prepared.
            restoredPlaybackApplication.consume()
            // setMediaItem already applied the start position; drop the pending seek.
            pendingSeekMs = null
            // Without the legacy handoff the page's own media is stopped here.
            if (!legacyDecoderHandoff) controller.stopPageMedia()
        }

        // Without the handoff the source is prepared through the gate with wasPlaying = false, and
        // the gate's result is returned.
        if (!legacyDecoderHandoff) {
            return playbackSourceGate.execute(
                kind = PlaybackSourceAction.INITIAL_STREAM,
                wasPlaying = false,
                block = {
                    prepare(seekToMs)
                    true
                },
            )
        }

        logLegacyPlayback(loadId, "handoff_request", "quality=$currentQuality")
        // The handoff calls this to release the page's media before Exo is prepared.
        val stopPageMedia = { onStopped: (Boolean) -> Unit -> controller.stopPageMedia(onStopped) }
        // Legacy path: the page's media is released first and Exo is prepared only in onPrepared.
        // On failure the load is marked as errored, the source reload is cancelled, the watchdog
        // is disarmed and a terminal failure is shown.
        return legacyHandoff.start(
            loadId = loadId,
            stopPageMedia = stopPageMedia,
            onPrepared = { seekMs ->
                Log.d(
                    "Welmevex",
                    "ExoPlayer start after page media release: quality=$currentQuality api=${Build.VERSION.SDK_INT}",
                )
                prepare(seekMs)
            },
            onFail = {
                logLegacyPlayback(loadId, "handoff_failed")
                loadGate.onError(loadId)
                resolveBusy = false
                playbackIntent.cancelSourceReload()
                resolveWatchdog.disarm()
                applyRecovery(PlaybackRecoveryEvent.TerminalFailure("Не удалось подготовить видеодекодер. Нажмите «Повторить»."))
            },
            seekToMs = seekToMs,
        )
    }

}
