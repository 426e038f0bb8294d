/*
 * Manages the window and gestures of a touch video player built with Compose.
 * TouchPlayerWindowEffects hides the system bars while it is enabled, hides them again on each
 * resume, and on dispose puts back the bars and the window brightness it saved at the start.
 * TouchPlayerGestureLayer runs two independent pointerInput detectors over the player: taps handle
 * play/pause and double-tap seeking, and drags are classified once per gesture as seek, brightness
 * or volume. Drag state lives in local variables that every detectDragGestures callback shares and
 * that onDragStart resets, while callbacks and playback values are read through
 * rememberUpdatedState. A seek is only previewed during the drag and is committed on drag end,
 * whereas brightness and volume are applied on every move.
 */
package com.welmevex.tv.ui.player.components

import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import android.view.Window
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.welmevex.tv.ui.common.formatPlaybackTime
import com.welmevex.tv.ui.player.TouchPlayerWindowSnapshot
import com.welmevex.tv.ui.player.TouchSeekPreview
import com.welmevex.tv.ui.player.TouchSurfaceGesture
import com.welmevex.tv.ui.player.TouchSurfaceTapAction
import com.welmevex.tv.ui.player.beginTouchSeekPreview
import com.welmevex.tv.ui.player.classifyTouchSurfaceDrag
import com.welmevex.tv.ui.player.isTouchSurfaceGestureZone
import com.welmevex.tv.ui.player.mediaVolumeAfterVerticalDrag
import com.welmevex.tv.ui.player.restoreTouchPlayerWindow
import com.welmevex.tv.ui.player.touchDragSeekPosition
import com.welmevex.tv.ui.player.touchSurfaceTapAction
import com.welmevex.tv.ui.player.windowBrightnessAfterVerticalDrag
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Hides the system bars while enabled and a window exists, and restores the saved bar visibility,
 * bar behavior and brightness when the effect leaves composition or any of its keys change.
 */
@Composable
fun TouchPlayerWindowEffects(window: Window?, enabled: Boolean) {
    // The owner is an effect key, so the resume observer is always registered on the lifecycle
    // currently provided by composition.
    val lifecycleOwner = LocalLifecycleOwner.current
    // A change to window, enabled or owner first runs the previous onDispose (restore) and then
    // re-enters immersive mode with a new snapshot.
    DisposableEffect(window, enabled, lifecycleOwner) {
        // Nothing was changed, so there is nothing to restore.
        if (!enabled || window == null) {
            onDispose { }
        } else {
            val decorView = window.decorView
            val controller = WindowInsetsControllerCompat(window, decorView)
            val systemBars = WindowInsetsCompat.Type.systemBars()
            val statusBars = WindowInsetsCompat.Type.statusBars()
            val navigationBars = WindowInsetsCompat.Type.navigationBars()
            val rootInsets = ViewCompat.getRootWindowInsets(decorView)
            // The snapshot is taken before any bar is hidden, so it records the pre-player state.
            // If the root insets are null, for example when the view is not attached, both bars
            // count as visible.
            val snapshot = TouchPlayerWindowSnapshot(
                screenBrightness = window.attributes.screenBrightness,
                statusBarVisible = rootInsets?.isVisible(statusBars) ?: true,
                navigationBarVisible = rootInsets?.isVisible(navigationBars) ?: true
            )
            // Saved so that dispose can put back whatever behavior the window had before.
            val previousBehavior = controller.systemBarsBehavior
            fun enterImmersive() {
                // With this behavior a swipe shows the bars temporarily and they hide again on
                // their own, so the player stays immersive.
                controller.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                controller.hide(systemBars)
            }
            enterImmersive()
            // Immersive mode is applied again on every ON_RESUME, so the bars are hidden again
            // after the activity comes back to the foreground.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) enterImmersive()
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // The observer is removed first, so a later resume cannot hide the bars again after
            // they have been restored.
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
                // restoreTouchPlayerWindow turns the snapshot into the values to apply. Each bar
                // is then shown or hidden on its own, so a bar that was hidden before stays
                // hidden.
                val restored = restoreTouchPlayerWindow(snapshot)
                controller.systemBarsBehavior = previousBehavior
                if (restored.statusBarVisible) {
                    controller.show(statusBars)
                } else {
                    controller.hide(statusBars)
                }
                if (restored.navigationBarVisible) {
                    controller.show(navigationBars)
                } else {
                    controller.hide(navigationBars)
                }
                // The attributes must be assigned back to the window for the brightness change to
                // take effect.
                val attributes = window.attributes
                attributes.screenBrightness = restored.screenBrightness
                window.attributes = attributes
            }
        }
    }
}

/**
 * A full-size overlay that turns taps and drags into player actions. Every action first calls
 * onInteraction, and status text goes out through onIndicator.
 */
@Composable
internal fun TouchPlayerGestureLayer(
    enabled: Boolean,
    currentPositionMs: Long,
    durationMs: Long,
    playing: Boolean,
    window: Window?,
    onInteraction: () -> Unit,
    onSingleTap: () -> Unit,
    onSeekRelative: (Long) -> Unit,
    onSeekPreviewChanged: (TouchSeekPreview?) -> Unit,
    onSeekCommit: (Long) -> Unit,
    onIndicator: (String?) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The AudioManager is looked up once per context instead of on every recomposition.
    val audioManager = remember(context) {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    // The pointerInput coroutines do not restart for these values. Reading the .value of these
    // holders gives each gesture the current position, playing flag and callbacks instead of the
    // ones captured at launch.
    val latestPositionMs = rememberUpdatedState(currentPositionMs)
    val latestDurationMs = rememberUpdatedState(durationMs)
    val latestPlaying = rememberUpdatedState(playing)
    val latestOnInteraction = rememberUpdatedState(onInteraction)
    val latestOnSingleTap = rememberUpdatedState(onSingleTap)
    val latestOnSeekRelative = rememberUpdatedState(onSeekRelative)
    val latestOnSeekPreviewChanged = rememberUpdatedState(onSeekPreviewChanged)
    val latestOnSeekCommit = rememberUpdatedState(onSeekCommit)
    val latestOnIndicator = rememberUpdatedState(onIndicator)

    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(enabled) {
                // When disabled, no detector is installed, so this layer ignores taps.
                if (!enabled) return@pointerInput
                // Because onDoubleTap is supplied, a single tap is reported only after the
                // double-tap timeout has passed without a second tap.
                detectTapGestures(
                    onDoubleTap = { tapOffset ->
                        if (!isTouchSurfaceGestureZone(tapOffset.y, size.height.toFloat())) {
                            return@detectTapGestures
                        }
                        when (touchSurfaceTapAction(
                            isDoubleTap = true,
                            x = tapOffset.x,
                            width = size.width.toFloat()
                        )) {
                            // A double tap on the back side seeks by −10 000 ms and one on the
                            // forward side by +10 000 ms. Any other result of
                            // touchSurfaceTapAction is ignored.
                            TouchSurfaceTapAction.SEEK_BACK -> {
                                latestOnInteraction.value()
                                latestOnSeekRelative.value(-10_000)
                            }
                            TouchSurfaceTapAction.SEEK_FORWARD -> {
                                latestOnInteraction.value()
                                latestOnSeekRelative.value(10_000)
                            }
                            else -> Unit
                        }
                    },
                    onTap = { tapOffset ->
                        if (!isTouchSurfaceGestureZone(tapOffset.y, size.height.toFloat())) {
                            return@detectTapGestures
                        }
                        if (touchSurfaceTapAction(
                                isDoubleTap = false,
                                x = tapOffset.x,
                                width = size.width.toFloat()
                            ) == TouchSurfaceTapAction.PLAY_PAUSE
                        ) {
                            latestOnInteraction.value()
                            latestOnSingleTap.value()
                        }
                    }
                )
            }
            .pointerInput(enabled, durationMs, window, audioManager) {
                if (!enabled) return@pointerInput
                // The variables below are the state of one drag. onDragStart resets all of them,
                // and each later callback reads them.
                var widthPx = size.width.toFloat()
                var heightPx = size.height.toFloat()
                var eligible = false
                var gesture: TouchSurfaceGesture? = null
                var startX = 0f
                var totalDragX = 0f
                var totalDragY = 0f
                var startPositionMs = 0L
                var startBrightness = 0.5f
                var startVolume = 0
                var maxVolume = 0
                var previewState: TouchSeekPreview? = null
                // Holds the last text that was sent, so onIndicator is called only when the text
                // changes.
                var lastIndicator = ""

                // onDragStart stores the size, gesture zone and start point. For an eligible drag
                // it also records the playback position, the start brightness and the music stream
                // volume. The brightness is the window override, or else the system setting on its
                // 0–255 scale, so a setting of 204 gives 0.8. Drags that start outside the zone
                // are ignored until the next start.
                detectDragGestures(
                    onDragStart = { offset ->
                        widthPx = size.width.toFloat()
                        heightPx = size.height.toFloat()
                        eligible = isTouchSurfaceGestureZone(offset.y, heightPx)
                        gesture = null
                        startX = offset.x
                        totalDragX = 0f
                        totalDragY = 0f
                        previewState = null
                        lastIndicator = ""
                        if (!eligible) return@detectDragGestures
                        latestOnInteraction.value()
                        startPositionMs = latestPositionMs.value
                        // A negative window brightness means the system setting is in effect.
                        startBrightness = window?.attributes?.screenBrightness
                            ?.takeIf { it >= 0f }
                            ?: (
                                Settings.System.getInt(
                                    context.contentResolver,
                                    Settings.System.SCREEN_BRIGHTNESS,
                                    128
                                ) / 255f
                                ).coerceIn(0f, 1f)
                        startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    },
                    onDragEnd = {
                        val committed = previewState
                            ?.targetPositionMs
                            ?.takeIf { gesture == TouchSurfaceGesture.HORIZONTAL_SEEK }
                        latestOnSeekPreviewChanged.value(null)
                        if (committed != null) {
                            // A seek is committed only when the drag was a horizontal seek and a
                            // preview exists, and the preview is cleared first. onDragCancel only
                            // clears the preview.
                            latestOnSeekCommit.value(committed)
                        }
                    },
                    onDragCancel = {
                        previewState = null
                        latestOnSeekPreviewChanged.value(null)
                    },
                    onDrag = { change, dragAmount ->
                        if (!eligible) return@detectDragGestures
                        change.consume()
                        totalDragX += dragAmount.x
                        totalDragY += dragAmount.y
                        if (gesture == null) {
                            // Until this returns a gesture, it is retried on each move with the
                            // total drag so far. After that the gesture stays fixed for the rest
                            // of the drag.
                            gesture = classifyTouchSurfaceDrag(
                                deltaX = totalDragX,
                                deltaY = totalDragY,
                                startX = startX,
                                width = widthPx,
                                touchSlopPx = viewConfiguration.touchSlop
                            )
                        }
                        when (gesture) {
                            TouchSurfaceGesture.HORIZONTAL_SEEK -> {
                                // The duration is read fresh on each move, so a duration that
                                // becomes known during the drag is used at once.
                                val duration = latestDurationMs.value
                                if (previewState == null) {
                                    // The preview is created on the first seek move and is based
                                    // on the position captured at drag start, not on the position
                                    // now.
                                    previewState = beginTouchSeekPreview(
                                        currentPositionMs = startPositionMs,
                                        durationMs = duration,
                                        wasPlaying = latestPlaying.value
                                    )
                                }
                                val currentPreview = previewState
                                if (currentPreview != null) {
                                    // The target comes from the total horizontal drag since the
                                    // start, not from the last move alone, so it never builds up
                                    // rounding drift.
                                    val targetPositionMs = touchDragSeekPosition(
                                        startPositionMs = startPositionMs,
                                        durationMs = duration,
                                        deltaX = totalDragX,
                                        widthPx = widthPx
                                    )
                                    // A null target keeps the previous preview target.
                                    previewState = if (targetPositionMs != null) {
                                        currentPreview.copy(targetPositionMs = targetPositionMs)
                                    } else {
                                        currentPreview
                                    }
                                    // previewState was just set to a non-null value, but as a
                                    // captured var it cannot be smart-cast, so it is cast here.
                                    val nextPreview = previewState as TouchSeekPreview
                                    latestOnSeekPreviewChanged.value(nextPreview)
                                    // For example, a start of 60 000 ms and a target of 45 000 ms
                                    // give −15 000, which shows the minus sign with 15 000 ms
                                    // formatted as a time.
                                    val deltaMs = nextPreview.targetPositionMs - nextPreview.startPositionMs
                                    val direction = if (deltaMs >= 0L) "+" else "−"
                                    val nextIndicator = "Перемотка $direction${formatPlaybackTime(abs(deltaMs))}"
                                    // Many small moves give the same text, so the indicator is
                                    // updated only when the text changes.
                                    if (nextIndicator != lastIndicator) {
                                        lastIndicator = nextIndicator
                                        latestOnIndicator.value(nextIndicator)
                                    }
                                }
                            }
                            TouchSurfaceGesture.BRIGHTNESS -> {
                                // The new brightness comes from the start brightness and the total
                                // vertical drag measured against the height, not from the last
                                // move alone.
                                val nextBrightness = windowBrightnessAfterVerticalDrag(
                                    startBrightness = startBrightness,
                                    deltaY = totalDragY,
                                    heightPx = heightPx
                                )
                                // Without a window, only the indicator changes.
                                window?.let { activeWindow ->
                                    activeWindow.attributes = activeWindow.attributes.also {
                                        it.screenBrightness = nextBrightness
                                    }
                                }
                                // The brightness is shown as a rounded percentage, so 0.734 shows
                                // as 73%.
                                val nextIndicator = "Яркость ${(nextBrightness * 100).roundToInt()}%"
                                if (nextIndicator != lastIndicator) {
                                    lastIndicator = nextIndicator
                                    latestOnIndicator.value(nextIndicator)
                                }
                            }
                            TouchSurfaceGesture.VOLUME -> {
                                val nextVolume = mediaVolumeAfterVerticalDrag(
                                    startVolume = startVolume,
                                    maxVolume = maxVolume,
                                    deltaY = totalDragY,
                                    heightPx = heightPx
                                )
                                // Flags 0 sets the music stream volume without showing the system
                                // volume panel.
                                audioManager.setStreamVolume(
                                    AudioManager.STREAM_MUSIC,
                                    nextVolume,
                                    0
                                )
                                // Shows the step against the stream maximum, for example 7/15.
                                val nextIndicator = "Громкость $nextVolume/$maxVolume"
                                if (nextIndicator != lastIndicator) {
                                    lastIndicator = nextIndicator
                                    latestOnIndicator.value(nextIndicator)
                                }
                            }
                            // A drag that is not yet classified does nothing, but its pointer
                            // change has already been consumed above.
                            null -> Unit
                        }
                    }
                )
            }
    )
}
