package com.welmevex.tv.ui.player

import android.content.SharedPreferences
import android.util.Log
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.welmevex.tv.data.library.EpisodeId
import com.welmevex.tv.data.library.EpisodeWatchStore
import com.welmevex.tv.data.model.TranslationOption
import com.welmevex.tv.data.resume.ResumeStore
import com.welmevex.tv.data.stream.SeriesInfoParser
import com.welmevex.tv.data.stream.buildSeriesTranslationUrl
import com.welmevex.tv.data.stream.resolvePreferredTranslation
import com.welmevex.tv.data.stream.translationNameScore

class PlayerStateHolder(
    private val isTelevision: Boolean,
    private val iframeUrl: String?,
    private val movieId: String,
    private val resumeStore: ResumeStore,
    private val episodeWatchStore: EpisodeWatchStore,
    private val playbackSourceGate: PlaybackSourceGate,
    private val prefs: SharedPreferences,
    private val sessionSnapshot: PlaybackSessionSnapshotState,
    private val playbackIntent: PlaybackIntentTracker,
) {
    // ------------------------------------------------------------------
    // Series support
    // ------------------------------------------------------------------

    /**
     * Switch to a different translation while preserving the current playback position
     * (within the same episode). Returns true when a new source was loaded.
     */
    private fun switchTranslationAuthorized(option: TranslationOption): Boolean {
        val base = activeIframeUrl ?: iframeUrl ?: return false
        // Season and episode 0 mark a movie. Only then is the fuzzy fallback in step 3 tried.
        val season = if (seriesInfo != null) currentSeason else 0
        val episode = if (seriesInfo != null) currentEpisode else 0
        // Prefer the live balancer list over [effectiveTranslations].
        val candidates = balancerTranslations.ifEmpty { effectiveTranslations }
        // With no preferred match among the candidates, the option is used unchanged.
        val resolved = resolvePreferredTranslation(option, candidates) ?: option
        // Step 1: build the URL for the resolved option.
        // Step 2: retry with the option as it was requested.
        // Step 3: movies only — fall back to a fuzzy name match against the
        // `candidates` that carry a balancer id.
        val targetUrl = buildSeriesTranslationUrl(base, season, episode, resolved)
            ?: buildSeriesTranslationUrl(base, season, episode, option)
            ?: if (season == 0 && episode == 0) {
                val balancerCandidate = candidates.firstOrNull {
                    // Only candidates carrying a balancer id and scoring at least 70 on name
                    // similarity qualify. The first in list order wins.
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
        // When no URL is found or it equals the active one, nothing is reloaded or saved and false
        // is returned. The menu is still closed.
        if (targetUrl != null && targetUrl != activeIframeUrl) {
            // Saving happens before selectedTranslation and the audio label change, so the old
            // source's position is stored under the state it was played in.
            savePositionState()
            sourceChanged = true
            if (resolved.name.isNotBlank()) {
                PlayerPreferences.setPreferredTranslationName(prefs, resolved.name)
            }
            // The audio label is cleared both in memory and in preferences when the translation
            // changes.
            currentAudioLabel = null
            PlayerPreferences.setPreferredAudioLabel(prefs, null)
            selectedTranslation = resolved
            sessionSnapshot.selectTranslation(resolved.id)

            // Pause the old stream before swapping the source.
            exoPlayer?.let {
                // The play intent is recorded before pausing, so the reload can restore it rather
                // than the paused state.
                playbackIntent.beforeSourceReload(it.playWhenReady)
                it.pause()
            }

            // Resume from the current position when there is one.
            val resumePos = pickResumePosition(inMemoryPos = null, fallbackPos = currentPos)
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
        val base = activeIframeUrl ?: iframeUrl ?: return false
        val info = seriesInfo ?: return false
        if (season == currentSeason && episode == currentEpisode) return false
        // An episode not listed in seriesInfo is refused rather than loaded.
        if (info.episodes.none { it.season == season && it.episode == episode }) return false
        return attemptEpisodeTransition(playbackSourceGate) {
            switchEpisodeAuthorized(base, season, episode)
        }
    }

    private fun switchEpisodeAuthorized(base: String, season: Int, episode: Int) {
        Log.d("Welmevex", "Episode switch: s${currentSeason}e${currentEpisode} -> s${season}e${episode}")

        // Save progress for the old episode.
        savePositionState()

        // Only a balancer-supplied translation id goes into the episode URL. Any other selection
        // passes null.
        val translationId = selectedTranslation?.takeIf { it.idFromBalancer }?.id
        val newUrl = SeriesInfoParser.buildEpisodeIframeUrl(base, season, episode, translationId)
        currentSeason = season
        currentEpisode = episode
        sessionSnapshot.selectEpisode(season, episode)
        episodeWatchStore.markSelected(movieId, EpisodeId(season, episode))

        // Episodes resume independently under keys like "42#s2e5" for movieId 42, season 2,
        // episode 5. A missing or zero entry starts without a resume position.
        val resumePos = resumeStore.load("${movieId}#s${season}e${episode}") ?: 0L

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
        // The end-of-episode save prefers the player's live position and duration. It falls back
        // to currentPos and durationMs when there is no player or the duration is not positive.
        val closeAfterEpisodeBoundary = {
            val playedPos = exoPlayer?.currentPosition ?: currentPos
            val playedDuration = exoPlayer?.duration?.takeIf { it > 0L } ?: durationMs
            savePositionStateAt(playedPos, playedDuration, episodeEnded = true)
        }
        // The last episode, a movie (null seriesInfo), or a missing base URL ends with the
        // completed save and no transition.
        val next = seriesInfo?.nextOf(currentSeason, currentEpisode)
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
        // The end-of-episode save is handed to the gate along with the transition. switchEpisode
        // passes none.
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
        // Left/Right seeking applies only with no menu open and with the overlay hidden, the
        // scrubber focused, or a press or scrub already under way. The last two keep a held key
        // scrubbing if the overlay appears mid-hold.
        val overlayShown = player != null && activeMenu == ActiveMenu.NONE &&
            (!isOverlayVisible || scrubberFocused || pendingSeekKey != null || dpadScrubActive)
        if (isLeftOrRight && overlayShown && player != null) {
            notifyInteraction()
            when (event.type) {
                KeyEventType.KeyDown -> {
                    val repeatCount = event.nativeKeyEvent.repeatCount
                    if (repeatCount == 0) {
                        // First press — just record intent; preview stays frozen.
                        pendingSeekKey = event.key
                        seekHoldStartTime = System.currentTimeMillis()
                    } else {
                        // Repeat events while held move the scrub target without
                        // seeking the player.
                        if (!dpadScrubActive) {
                            // Scrub mode is entered once per hold. It records whether playback was
                            // running and the play intent, pauses, and starts the target at
                            // currentPos.
                            dpadScrubActive = true
                            wasPlayingBeforeScrub = player.isPlaying
                            playbackIntent.beforeTemporaryPause(player.playWhenReady)
                            player.pause()
                            scrubTargetMs = currentPos
                        }
                        // Either hold time or repeat count can move the step up a tier. For
                        // example, 3 s held with 15 repeats gives 60 s steps, and 500 ms held with
                        // 40 repeats gives 120 s steps.
                        val heldFor = (System.currentTimeMillis() - seekHoldStartTime).coerceAtLeast(0L)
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
                        // The target builds on the previous target, not the player position,
                        // because the player stays paused and unseeked until release.
                        scrubTargetMs = scrubTargetPosition(scrubTargetMs ?: currentPos, direction * stepMs, durationMs)
                    }
                    return true
                }
                KeyEventType.KeyUp -> {
                    seekHoldStartTime = 0L
                    if (dpadScrubActive) {
                        val target = scrubTargetMs ?: seekBasePosition(player)
                        seekCurrentOrPending(player, target)
                        savePositionState()
                        // Playback resumes only if it was playing when the scrub began, and it
                        // takes the intent recorded before the pause.
                        if (wasPlayingBeforeScrub) player.playWhenReady = playbackIntent.value
                        scrubTargetMs = null
                        dpadScrubActive = false
                        pendingSeekKey = null
                        return true
                    }
                    // A short press seeks only when the release matches the key that started it.
                    // Any other release falls through unconsumed.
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
        if (event.type == KeyEventType.KeyDown) {
            // True when neither the overlay nor a menu is shown.
            val overlaysHidden = !isOverlayVisible && activeMenu == ActiveMenu.NONE
            if (event.key == Key.DirectionCenter || event.key == Key.Enter) {
                // The hidden-overlay playback policy decides whether Center/Enter
                // toggles playback (with TV feedback), is consumed, or passes on.
                when (hiddenTvPlaybackAction(
                    isTelevision = isTelevision,
                    isOverlayVisible = isOverlayVisible,
                    hasActiveMenu = activeMenu != ActiveMenu.NONE,
                    repeatCount = event.nativeKeyEvent.repeatCount,
                    isPlaybackReady = streamStarted && !isLoading && errorMessage == null && player != null,
                )) {
                    HiddenTvPlaybackAction.TOGGLE -> {
                        togglePlayPause()
                        tvPlaybackFeedback = playbackIntent.value
                        // The counter rises on every toggle, so two toggles with the same feedback
                        // value still count as distinct events.
                        tvPlaybackFeedbackSequence += 1
                        return true
                    }
                    HiddenTvPlaybackAction.CONSUME_REPEAT -> return true
                    else -> Unit
                }
            }
            // Every other key-down counts as interaction, including keys that end up unconsumed.
            notifyInteraction()
            when (event.key) {
                Key.MediaPlayPause -> { togglePlayPause(); return true }
                Key.MediaPlay      -> { setUserPlaybackIntent(true); return true }
                Key.MediaPause     -> { setUserPlaybackIntent(false); savePositionState(); return true }
                Key.MediaFastForward -> {
                    // Media seek keys are consumed even when there is no player.
                    val p = exoPlayer ?: return true
                    val dur = p.duration
                    val target = seekBasePosition(p) + 10_000L
                    // An unknown (non-positive) duration leaves the forward target unclamped.
                    // Otherwise 55 s into a 60 s stream seeks to 60 s.
                    seekCurrentOrPending(p, if (dur > 0) target.coerceAtMost(dur) else target)
                    savePositionState()
                    return true
                }
                Key.MediaRewind -> {
                    val p = exoPlayer ?: return true
                    // Rewinding clamps at 0, so 4 s in goes to the start.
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

}
