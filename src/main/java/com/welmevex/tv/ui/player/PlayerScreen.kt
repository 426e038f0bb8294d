/*
 * Renders the full-screen video player for both TV and touch devices. It builds a single
 * PlayerStateHolder from the arguments and draws every layer from that holder's state. Key events,
 * back presses, gestures and menu callbacks all go back into holder methods. On TV,
 * FocusRequesters move D-pad focus between the root box, the play/pause button and the error retry
 * button; on touch devices a gesture layer and window effects are added. Layers stack in one black
 * Box: the video surface first, then gestures and the loading or error overlay. Feedback, notices,
 * controls, menus and the auto-advance card appear only once the stream has started without an
 * error.
 */
package com.welmevex.tv.ui.player

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welmevex.tv.R
import com.welmevex.tv.data.library.ContinueWatchingStore
import com.welmevex.tv.data.library.EpisodeWatchStore
import com.welmevex.tv.data.model.TranslationOption
import com.welmevex.tv.data.resume.ResumeStore
import com.welmevex.tv.ui.adaptive.LocalAdaptiveLayout
import com.welmevex.tv.ui.common.Kin4ikLoadingIndicator
import com.welmevex.tv.ui.player.components.PlayerAutoAdvanceCard
import com.welmevex.tv.ui.player.components.PlayerControlsOverlay
import com.welmevex.tv.ui.player.components.PlayerEpisodePickerModal
import com.welmevex.tv.ui.player.components.PlayerErrorOverlay
import com.welmevex.tv.ui.player.components.PlayerMenuSheets
import com.welmevex.tv.ui.player.components.PlayerPlaybackNotice
import com.welmevex.tv.ui.player.components.PlayerVideoSurface
import com.welmevex.tv.ui.player.components.TouchEpisodePickerModal
import com.welmevex.tv.ui.player.components.TouchPlayerControlsOverlay
import com.welmevex.tv.ui.player.components.TouchPlayerGestureLayer
import com.welmevex.tv.ui.player.components.TouchPlayerWindowEffects
import com.welmevex.tv.ui.state.SavedPlaybackSnapshot
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient

/**
 * Most arguments are forwarded unchanged into rememberPlayerStateHolder, which owns the playback
 * state. The modifier and onPlayerStateReadyForInstrumentation are used only here.
 * episodeWatchStore and movieId are also read directly to mark watched episodes in the picker.
 * onBack goes to the holder and also straight to the error overlay.
 */
@Composable
internal fun PlayerScreen(
    title: String,
    iframeUrl: String?,
    refererUrl: String,
    movieId: String,
    startPositionMs: Long,
    resumeStore: ResumeStore,
    continueWatchingStore: ContinueWatchingStore,
    episodeWatchStore: EpisodeWatchStore,
    okHttpClient: OkHttpClient,
    sessionHttpClient: OkHttpClient,
    suppressWebViewStreamForInstrumentation: Boolean = false,
    playbackPositionSampleForInstrumentation: (() -> PlaybackPositionSampleForInstrumentation?)? = null,
    onPlayerStateReadyForInstrumentation: ((PlayerStateHolder) -> Unit)? = null,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    translations: List<TranslationOption> = emptyList(),
    posterUrl: String = "",
    preferredTranslation: TranslationOption? = null,
    restoredSnapshot: SavedPlaybackSnapshot? = null,
    onPlaybackSnapshot: (SavedPlaybackSnapshot) -> Unit = {},
    canStartNewSource: () -> Boolean = { true },
    onPlaybackBlocked: () -> Unit = {}
) {
    // This flag picks D-pad or touch UI in almost every branch below, and the holder receives the
    // same value.
    val isTv = LocalAdaptiveLayout.current.isTv
    val context = LocalContext.current
    // The safe cast leaves activity and window null when the context is not an Activity; the
    // window effects and the gesture layer then get null.
    val activity = context as? Activity
    val window = activity?.window

    // Window effects are enabled only on non-TV layouts, where the touch UI is used.
    TouchPlayerWindowEffects(window, !isTv)
    // Every later block reads state from this holder or calls its methods, so changes to playback
    // behaviour belong in the holder rather than in this layout code.
    val holder =
            rememberPlayerStateHolder(
                    isTv = isTv,
                    title = title,
                    iframeUrl = iframeUrl,
                    refererUrl = refererUrl,
                    movieId = movieId,
                    startPositionMs = startPositionMs,
                    translations = translations,
                    posterUrl = posterUrl,
                    preferredTranslation = preferredTranslation,
                    restoredSnapshot = restoredSnapshot,
                    resumeStore = resumeStore,
                    continueWatchingStore = continueWatchingStore,
                    episodeWatchStore = episodeWatchStore,
                    okHttpClient = okHttpClient,
                    sessionHttpClient = sessionHttpClient,
                    onBack = onBack,
                    onPlaybackSnapshot = onPlaybackSnapshot,
                    canStartNewSource = canStartNewSource,
                    onPlaybackBlocked = onPlaybackBlocked,
                    suppressWebViewStreamForInstrumentation =
                            suppressWebViewStreamForInstrumentation,
                    playbackPositionSampleForInstrumentation = playbackPositionSampleForInstrumentation,
            )
    // Runs again whenever the holder or the callback instance changes, handing the current holder
    // to the instrumentation hook; with no hook it does nothing.
    androidx.compose.runtime.LaunchedEffect(holder, onPlayerStateReadyForInstrumentation) {
        onPlayerStateReadyForInstrumentation?.invoke(holder)
    }
    // The scrub and play/pause requesters go to the TV controls, the error requester goes to the
    // error overlay, and the root requester is attached to the outer Box below.
    val scrubFocusRequester = remember { FocusRequester() }
    val errorButtonFocusRequester = remember { FocusRequester() }
    val playPauseFocusRequester = remember { FocusRequester() }
    val rootFocusRequester = remember { FocusRequester() }
    // Kept at this level so the gesture layer and the touch controls overlay share one pending
    // seek preview and show the same target.
    var touchSeekPreview by remember { mutableStateOf<TouchSeekPreview?>(null) }
    // On TV the root box must hold focus so its onPreviewKeyEvent receives D-pad keys from the
    // first frame. Exceptions from requestFocus are swallowed so a focus move that cannot happen
    // does not crash the screen.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        if (isTv) {
            try {
                rootFocusRequester.requestFocus()
            } catch (_: Exception) {}
        }
    }

    // Keyed on overlay visibility and the active menu. While a menu is open, this effect leaves
    // focus to the menu. With no menu open, visible controls focus play/pause, and hidden controls
    // return focus to the root so key handling keeps working.
    androidx.compose.runtime.LaunchedEffect(holder.isOverlayVisible, holder.activeMenu) {
        if (isTv && holder.activeMenu == ActiveMenu.NONE) {
            try {
                if (holder.isOverlayVisible) {
                    playPauseFocusRequester.requestFocus()
                } else {
                    rootFocusRequester.requestFocus()
                }
            } catch (_: Exception) {}
        }
    }

    // When an error message appears on TV, focus jumps to the retry button so the remote can act
    // on it at once; clearing the error does nothing here.
    androidx.compose.runtime.LaunchedEffect(holder.errorMessage) {
        if (isTv && holder.errorMessage != null) {
            try {
                errorButtonFocusRequester.requestFocus()
            } catch (_: Exception) {}
        }
    }
    // Back is handled in priority order: an active scrub or pending seek key is cancelled first,
    // then an open menu is closed, and only then is the position saved before leaving. For
    // example, a scrub started with the settings menu open takes three presses to exit.
    BackHandler {
        if (holder.scrubTargetMs != null ||
                        holder.dpadScrubActive ||
                        holder.pendingSeekKey != null
        ) {
            holder.cancelScrub()
        } else if (holder.activeMenu != ActiveMenu.NONE) {
            holder.closeMenu()
        } else {
            holder.savePositionAndExit()
        }
    }

    // onPreviewKeyEvent on the root sees key events before the children do. The Boolean returned
    // by holder.handlePreviewKeyEvent decides whether the event is consumed.
    Box(
            modifier =
                    modifier.fillMaxSize().background(Color.Black).focusRequester(rootFocusRequester).focusable().onPreviewKeyEvent {
                        holder.handlePreviewKeyEvent(it)
                    },
            contentAlignment = Alignment.TopStart
    ) {
        // The surface is always composed first, so every later child draws above the video.
        PlayerVideoSurface(
                player = holder.exoPlayer,
                // 4 = zoom resize mode, 0 = fit
                resizeMode = if (holder.videoScaleMode == VideoScaleMode.ZOOM) 4 else 0
        )

        // The gesture layer exists only on touch devices and is enabled only while the stream
        // runs, with no error and no menu. A single tap records isPlaying before toggling, so
        // feedback true means playback just started. The sequence counter changes on every tap, so
        // the feedback timer restarts even when the feedback value is the same.
        if (!isTv) {
            TouchPlayerGestureLayer(
                enabled = holder.streamStarted && holder.errorMessage == null && holder.activeMenu == ActiveMenu.NONE,
                currentPositionMs = holder.currentPos,
                durationMs = holder.durationMs,
                playing = holder.isPlaying,
                window = window,
                onInteraction = { holder.notifyInteraction() },
                onSingleTap = {
                    val wasPlaying = holder.isPlaying
                    holder.togglePlayPause()
                    holder.tvPlaybackFeedback = !wasPlaying
                    holder.tvPlaybackFeedbackSequence += 1
                },
                onSeekRelative = { deltaMs -> holder.seekBy(deltaMs) },
                onSeekPreviewChanged = { touchSeekPreview = it },
                onSeekCommit = { target -> holder.seekToPosition(target) },
                onIndicator = { holder.playbackNotice = it }
            )
        }

        // The opaque loading screen is shown only before the stream has started; after that, the
        // semi-transparent variant further down is used instead.
        if (holder.isLoading && !holder.streamStarted && holder.errorMessage == null) {
            PlayerLoadingOverlay(balancerWaitSec = holder.balancerWaitSec)
        }

        // The Elvis fallback supplies a generic message if the property reads null again at this
        // point. Retry goes through the holder, while Back here calls onBack directly instead of
        // holder.savePositionAndExit.
        if (holder.errorMessage != null) {
            PlayerErrorOverlay(
                errorMessage = holder.errorMessage ?: stringResource(R.string.player_error),
                focusRequester = errorButtonFocusRequester,
                onRetry = {
                    holder.retryAfterError()
                },
                onBack = onBack
            )
        }

        // Everything in this block, including its LaunchedEffects, leaves composition when the
        // stream stops or an error appears. Leaving composition cancels any pending delay, so its
        // cleanup step is skipped.
        if (holder.streamStarted && holder.errorMessage == null) {
            // Visual feedback for play/pause
            androidx.compose.runtime.LaunchedEffect(
                    holder.tvPlaybackFeedbackSequence
            ) {
                // Each tap bumps the sequence key, which cancels the previous coroutine and starts
                // a fresh 1200 ms window. The icon therefore disappears 1.2 s after the last tap,
                // not the first.
                if (holder.tvPlaybackFeedback != null) {
                    delay(1200)
                    holder.tvPlaybackFeedback = null
                }
            }
                 // The icon shows on touch devices at any time, or on TV only while the controls
                 // are hidden, and never over a menu. A value of true draws ic_play and false
                 // draws ic_pause.
                 if ((!isTv || !holder.isOverlayVisible) && holder.activeMenu == ActiveMenu.NONE) {
                holder.tvPlaybackFeedback?.let { isPlaying ->
                    Image(
                            painter =
                                    painterResource(
                                            if (isPlaying) R.drawable.ic_play
                                            else R.drawable.ic_pause
                                    ),
                            contentDescription = if (isPlaying) "Воспроизведение" else "Пауза",
                            modifier =
                                    Modifier.align(Alignment.Center)
                                            .zIndex(1f)
                                            .size(96.dp)
                                            .background(
                                                    Color.Black.copy(alpha = 0.45f),
                                                    CircleShape
                                            )
                                            .padding(18.dp)
                    )
                }
            }

            // Automatic notice cleanup
            androidx.compose.runtime.LaunchedEffect(
                    holder.playbackNotice
            ) {
                // Keyed on the notice value, so a different notice restarts the 4 s timer. Setting
                // an equal notice again does not restart it, because effect keys are compared by
                // equality.
                if (holder.playbackNotice != null) {
                    delay(4_000)
                    holder.playbackNotice = null
                }
             }
             // On TV the notice always shows at the top. On touch it shows at the bottom, 100 dp
             // up, only while the controls are hidden; when they are visible, the notice is passed
             // into TouchPlayerControlsOverlay instead.
             if (isTv || !holder.isOverlayVisible) {
                 holder.playbackNotice?.let { notice ->
                     PlayerPlaybackNotice(
                             text = notice,
                             modifier = if (isTv) Modifier.align(Alignment.TopCenter) else Modifier.align(Alignment.BottomCenter).padding(bottom = 100.dp)
                     )
                 }
             }
             // After the stream has started, loading draws as a 55% black layer over the video
             // rather than hiding it.
             if (holder.isLoading) {
                 PlayerLoadingOverlay(balancerWaitSec = holder.balancerWaitSec, isSemiTransparent = true)
             }
             // Controls are shown only when the overlay is visible and no menu is open, so a menu
             // always replaces the controls rather than stacking on them.
             if (holder.isOverlayVisible && holder.activeMenu == ActiveMenu.NONE) {
                if (!isTv) {
                    // Builds the touch subtitle from the series info and the current season and
                    // episode; how a missing series is handled is up to
                    // formatPlayerEpisodeSubtitle.
                    val episodeSubtitle = formatPlayerEpisodeSubtitle(
                        holder.seriesInfo,
                        holder.currentSeason,
                        holder.currentEpisode
                    )
                    // The next-episode button appears only when nextOf finds a following episode.
                    // The callback looks nextOf up again at tap time, so it uses the season and
                    // episode current at that moment.
                    TouchPlayerControlsOverlay(
                        title = title,
                        episodeSubtitle = episodeSubtitle,
                        playing = holder.isPlaying,
                        positionMs = holder.currentPos,
                        durationMs = holder.durationMs,
                        seekPreview = touchSeekPreview,
                        playbackNotice = holder.playbackNotice,
                        showRemainingTime = holder.showRemainingTime,
                        showEpisodes = holder.seriesInfo != null,
                        showNextEpisode = holder.seriesInfo?.nextOf(
                            holder.currentSeason,
                            holder.currentEpisode
                        ) != null,
                        onBack = { holder.savePositionAndExit() },
                        onPlayPause = { holder.togglePlayPause() },
                        onSeekPreviewChanged = { touchSeekPreview = it },
                        onSeekTo = { target -> holder.seekToPosition(target) },
                        onSettings = { holder.activeMenu = ActiveMenu.SETTINGS },
                        onToggleTimeMode = { holder.toggleTimeMode() },
                        onEpisodes = { holder.activeMenu = ActiveMenu.EPISODES },
                        onNextEpisode = {
                            holder.seriesInfo?.let { series ->
                                series.nextOf(holder.currentSeason, holder.currentEpisode)
                                    ?.let { holder.switchEpisode(it.season, it.episode) }
                            }
                        },
                        onInteraction = { holder.notifyInteraction() }
                    )
                } else {
                // The TV controls also get the scrub target, buffered position and video size.
                // Previous and next episode both resolve through seriesInfo and do nothing when it
                // is null or has no neighbour.
                PlayerControlsOverlay(
                    title = title,
                    isPlaying = holder.isPlaying,
                    currentPos = holder.currentPos,
                    durationMs = holder.durationMs,
                    scrubTargetMs = holder.scrubTargetMs,
                    scrubberFocused = holder.scrubberFocused,
                    videoWidth = holder.currentVideoWidth,
                    videoHeight = holder.currentVideoHeight,
                    seriesInfo = holder.seriesInfo,
                    currentSeason = holder.currentSeason,
                    currentEpisode = holder.currentEpisode,
                    showRemainingTime = holder.showRemainingTime,
                    bufferedPos = holder.bufferedPos,
                    scrubberFocusRequester = scrubFocusRequester,
                    playPauseFocusRequester = playPauseFocusRequester,
                    onScrubberFocusChanged = { holder.scrubberFocused = it },
                    onCommitScrub = {
                        holder.commitScrub()
                    },
                    onToggleTimeMode = { holder.toggleTimeMode() },
                    onPlayPauseToggle = { holder.togglePlayPause() },
                    onPrevEpisode = {
                        holder.seriesInfo?.let { series ->
                            series.prevOf(holder.currentSeason, holder.currentEpisode)
                                ?.let { holder.switchEpisode(it.season, it.episode) }
                        }
                    },
                    onNextEpisode = {
                        holder.seriesInfo?.let { series ->
                            series.nextOf(holder.currentSeason, holder.currentEpisode)
                                ?.let { holder.switchEpisode(it.season, it.episode) }
                        }
                    },
                    onOpenEpisodesMenu = { holder.activeMenu = ActiveMenu.EPISODES },
                    onOpenSettingsMenu = { holder.activeMenu = ActiveMenu.SETTINGS },
                    onBackClick = { holder.savePositionAndExit() },
                    onInteraction = { holder.notifyInteraction() }
                )
                }
            }

            // Settings, quality, audio and translation menus
            if (holder.activeMenu in
                            listOf(
                                    ActiveMenu.SETTINGS,
                                    ActiveMenu.QUALITY,
                                    ActiveMenu.AUDIO,
                                    ActiveMenu.TRANSLATION
                            )
            ) {
                // The settings, quality, audio and translation menus share one sheet component.
                // onOpenSubMenu moves between them by setting activeMenu, and dismissing sets it
                // back to NONE, which the focus effect above reacts to.
                PlayerMenuSheets(
                        activeMenu = holder.activeMenu,
                        qualityProfiles = holder.qualityProfiles,
                        effectiveSelectedProfile = holder.effectiveSelectedProfile,
                        currentQuality = holder.currentQuality,
                        selectedQualityProfile = holder.selectedQualityProfile,
                        wsSources = holder.wsSources,
                        currentAudioLabel = holder.currentAudioLabel,
                        wsCurrentLabel = holder.wsCurrentLabel,
                        availableTranslations = holder.availableTranslations,
                        selectedTranslation = holder.selectedTranslation,
                        scaleModeLabel =
                                stringResource(
                                                if (holder.videoScaleMode == VideoScaleMode.ZOOM) R.string.player_scale_zoom else R.string.player_scale_fit
                                        ),
                        onToggleScaleMode = {
                            holder.toggleScaleMode()
                        },
                        onSelectQuality = { profile ->
                            holder.selectQualityProfile(
                                    profile
                            )
                        },
                        onSelectAudio = { source ->
                            holder.selectAudio(source)
                        },
                        onSelectTranslation = { option ->
                            holder.switchTranslation(option)
                        },
                        onOpenSubMenu = { menu ->
                            holder.activeMenu = menu
                        },
                        onDismiss = { holder.activeMenu = ActiveMenu.NONE },
                        onInteraction = { holder.notifyInteraction() }
                )
            } else if (holder.activeMenu == ActiveMenu.EPISODES && holder.seriesInfo != null) {
                // This branch is reached only when seriesInfo was non-null, which is what the !!
                // reads below rely on. Watched episodes are read from episodeWatchStore on every
                // recomposition of the picker.
                if (isTv) {
                    // Here selecting an episode calls switchEpisode without first setting
                    // activeMenu to NONE.
                    PlayerEpisodePickerModal(
                            seriesInfo = holder.seriesInfo!!,
                            currentSeason = holder.currentSeason,
                            currentEpisode = holder.currentEpisode,
                            watchedEpisodes =
                                    episodeWatchStore.completed(
                                            movieId
                                    ),
                            onSelectEpisode = { season, episode ->
                                holder.switchEpisode(season, episode)
                            },
                            onDismiss = { holder.activeMenu = ActiveMenu.NONE },
                            onInteraction = { holder.notifyInteraction() }
                    )
                } else {
                    // The touch picker closes the menu before switching episode, so the controls
                    // can show again once the switch starts.
                    TouchEpisodePickerModal(
                            info = holder.seriesInfo!!,
                            currentSeason = holder.currentSeason,
                            currentEpisode = holder.currentEpisode,
                            watchedEpisodes =
                                    episodeWatchStore.completed(
                                            movieId
                                    ),
                            onSelect = { season, episode ->
                                holder.activeMenu = ActiveMenu.NONE
                                holder.switchEpisode(season, episode)
                            },
                            onDismiss = { holder.activeMenu = ActiveMenu.NONE }
                    )
                }
            }

            // The card is visible while the countdown is positive. Watch-next zeroes the countdown
            // before switching to nextOf, so the card goes away even when no next episode exists.
            // Cancel also sets autoAdvanceCancelled for the holder to check.
            if (holder.autoAdvanceCountdown > 0) {
                PlayerAutoAdvanceCard(
                        countdown = holder.autoAdvanceCountdown,
                        onWatchNext = {
                            holder.autoAdvanceCountdown = 0
                             holder.seriesInfo?.let { series ->
                                  series.nextOf(holder.currentSeason, holder.currentEpisode)?.let { next ->
                                      holder.switchEpisode(next.season, next.episode)
                                  }
                             }
                          },
                        onCancel = {
                            holder.autoAdvanceCancelled = true
                            holder.autoAdvanceCountdown = 0
                        },
                        onInteraction = { holder.notifyInteraction() }
                )
            }
        }
    }

}

/**
 * Full-screen loading layer: opaque black before playback starts, or 55% black when drawn over a
 * running stream.
 */
@Composable
private fun PlayerLoadingOverlay(
    balancerWaitSec: Int?,
    modifier: Modifier = Modifier,
    isSemiTransparent: Boolean = false
) {
    Box(
        modifier = modifier.fillMaxSize().background(if (isSemiTransparent) Color.Black.copy(alpha = 0.55f) else Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // A null wait shows the plain loading text. Otherwise the wait in seconds is inserted into
        // the connecting message; for example, 7 produces "(7 с)".
        val loadText = if (balancerWaitSec == null) {
            "Загрузка видео…"
        } else {
            "Подключение к 4K потоку ($balancerWaitSec с)…"
        }
        Kin4ikLoadingIndicator(message = loadText)
    }
}
