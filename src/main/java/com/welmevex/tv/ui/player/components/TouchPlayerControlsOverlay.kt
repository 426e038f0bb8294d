/*
 * Draws touch playback controls over the video: a top bar with back and title, and a bottom panel
 * with an optional notice, time labels, a seek track and action buttons. A tap on the track seeks
 * at once. A horizontal drag builds a TouchSeekPreview, sends each update through
 * onSeekPreviewChanged and seeks only on release. The shown time and progress are computed from
 * seekPreview and positionMs, so drag feedback depends on the caller passing the preview back in.
 * Both gestures and all bottom-row buttons call onInteraction before their own action; the back
 * button does not.
 */
package com.welmevex.tv.ui.player.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.welmevex.tv.R
import com.welmevex.tv.ui.common.KinPrimaryButton
import com.welmevex.tv.ui.common.KinSecondaryButton
import com.welmevex.tv.ui.common.formatPlaybackTime
import com.welmevex.tv.ui.player.TouchSeekPreview
import com.welmevex.tv.ui.player.displayedTouchSeekPosition
import com.welmevex.tv.ui.theme.Kin4ikTheme
import kotlin.math.max
@Composable
internal fun TouchPlayerControlsOverlay(
    title: String,
    playing: Boolean,
    positionMs: Long,
    durationMs: Long,
    seekPreview: TouchSeekPreview?,
    playbackNotice: String?,
    showRemainingTime: Boolean,
    showEpisodes: Boolean,
    showNextEpisode: Boolean,
    onBack: () -> Unit,
    onPlayPause: () -> Unit,
    onSeekPreviewChanged: (TouchSeekPreview?) -> Unit,
    onSeekTo: (Long) -> Unit,
    onSettings: () -> Unit,
    onToggleTimeMode: () -> Unit,
    onEpisodes: () -> Unit,
    onNextEpisode: () -> Unit,
    onInteraction: () -> Unit,
    episodeSubtitle: String? = null
) {
    val dimensions = Kin4ikTheme.dimensions
    // displayedTouchSeekPosition derives the shown position from seekPreview and positionMs. A
    // preview's duration takes precedence over durationMs for the labels and the fill fraction.
    val displayedPosition = displayedTouchSeekPosition(seekPreview, positionMs)
    val effectiveDurationMs = seekPreview?.durationMs ?: durationMs
    // progress is the fraction of the track to fill, clamped to 0..1; for example, 90 000 ms of
    // 360 000 ms gives 0.25. A zero or negative duration yields 0, which avoids a division by
    // zero.
    val progress = if (effectiveDurationMs > 0L) {
        (displayedPosition.toDouble() / effectiveDurationMs).toFloat().coerceIn(0f, 1f)
    } else {
        0f
    }
    // Seek track width in pixels, written by onSizeChanged and used to turn drag distance into
    // milliseconds. It stays 0 until the first layout.
    var trackWidthPx by remember { mutableFloatStateOf(0f) }
    // Total horizontal distance since onDragStart, not a per-event amount, so each update
    // recomputes the target from the preview's fixed start position.
    var dragDeltaX by remember { mutableFloatStateOf(0f) }
    // The pointerInput blocks restart only when durationMs or trackWidthPx change. They read
    // position, playing state and the preview callback through these updated states, so they see
    // current values rather than ones captured when the block started.
    val latestPositionMs by rememberUpdatedState(positionMs)
    val latestPlaying by rememberUpdatedState(playing)
    val latestPreviewChange by rememberUpdatedState(onSeekPreviewChanged)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        // The title column takes the remaining width through weight, and the title and subtitle
        // are each cut to one line.
        Row(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.78f))
                .padding(dimensions.spaceSm),
            horizontalArrangement = Arrangement.spacedBy(dimensions.spaceSm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            KinSecondaryButton(onClick = onBack) { Text("←") }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(dimensions.spaceXxs)
            ) {
                Text(
                    text = title,
                    color = Color.White,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The subtitle line is left out entirely when episodeSubtitle is null or blank.
                episodeSubtitle?.takeIf { it.isNotBlank() }?.let { subtitle ->
                    Text(
                        text = subtitle,
                        color = Color.White.copy(alpha = 0.72f),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.88f))
                .padding(dimensions.spaceSm),
            verticalArrangement = Arrangement.spacedBy(dimensions.spaceXs)
        ) {
            playbackNotice?.let { notice ->
                PlayerPlaybackNotice(text = notice)
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = dimensions.spaceXs),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = formatTouchTime(displayedPosition),
                    color = Color.White,
                    style = MaterialTheme.typography.labelLarge,
                    fontFamily = FontFamily.Monospace
                )
                // Shows --:-- while the duration is unknown, otherwise the total or the remaining
                // time with a minus sign. Remaining time is floored at 0; for example, duration
                // 600 000 and position 450 000 show the formatted 150 000 ms.
                Text(
                    text = if (effectiveDurationMs <= 0L) {
                        "--:--"
                    } else {
                        (if (showRemainingTime) "−" else "") + formatTouchTime(
                            if (showRemainingTime) max(effectiveDurationMs - displayedPosition, 0L) else effectiveDurationMs
                        )
                    },
                    color = Color.White,
                    style = MaterialTheme.typography.labelLarge,
                    fontFamily = FontFamily.Monospace
                )
            }
            // A 48 dp touch area wraps a 6 dp drawn track, giving the gestures a larger target.
            // Both pointerInput blocks are keyed on durationMs and trackWidthPx, so a resize or a
            // duration change restarts gesture detection.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .onSizeChanged { size -> trackWidthPx = size.width.toFloat() }
                    .semantics {
                        contentDescription = "Шкала воспроизведения"
                        // Accessibility services get the same clamped 0..1 progress that drives
                        // the fill.
                        progressBarRangeInfo = ProgressBarRangeInfo(progress, 0f..1f)
                    }
                    .pointerInput(durationMs, trackWidthPx) {
                        // Dragging moves a preview relative to the start position; the seek happens on release.
                        var activePreview: TouchSeekPreview? = null
                        // A restart caused by a key change drops activePreview and clears the
                        // preview. A drag that started before the restart then ends without seeking.
                        try {
                            // A preview is created only when durationMs is positive. Otherwise
                            // activePreview stays null, onDrag returns early, and onDragEnd just
                            // clears the preview without seeking.
                            detectDragGestures(
                                onDragStart = {
                                    onInteraction()
                                    dragDeltaX = 0f
                                    if (durationMs > 0L) {
                                        // The preview starts at the latest reported position and
                                        // records whether playback was running; the target equals
                                        // the start until the finger moves.
                                        val preview = TouchSeekPreview(
                                            startPositionMs = latestPositionMs,
                                            targetPositionMs = latestPositionMs,
                                            durationMs = durationMs,
                                            wasPlaying = latestPlaying
                                        )
                                        activePreview = preview
                                        latestPreviewChange(preview)
                                    }
                                },
                                onDragEnd = {
                                    activePreview?.let { preview ->
                                        onSeekTo(preview.targetPositionMs)
                                    }
                                    activePreview = null
                                    latestPreviewChange(null)
                                },
                                onDragCancel = {
                                    activePreview = null
                                    dragDeltaX = 0f
                                    latestPreviewChange(null)
                                },
                                onDrag = { change, dragAmount ->
                                    val preview = activePreview ?: return@detectDragGestures
                                    change.consume()
                                    dragDeltaX += dragAmount.x
                                    if (trackWidthPx > 0f) {
                                        // Drag distance maps linearly onto the full duration. On a
                                        // 1000 px track with 600 000 ms, dragging 250 px right
                                        // moves the target by 150 000 ms, and the target is
                                        // clamped to 0..duration. Nothing updates while
                                        // trackWidthPx is still 0.
                                        val deltaMs = (dragDeltaX / trackWidthPx * preview.durationMs).toLong()
                                        val updated = preview.copy(
                                            targetPositionMs = (preview.startPositionMs + deltaMs).coerceIn(0L, preview.durationMs)
                                        )
                                        activePreview = updated
                                        latestPreviewChange(updated)
                                    }
                                }
                            )
                        } finally {
                            // Runs whenever the gesture coroutine ends. A finished or cancelled
                            // drag has already set activePreview to null, so only an interrupted
                            // drag sends the extra null.
                            if (activePreview != null) {
                                activePreview = null
                                dragDeltaX = 0f
                                latestPreviewChange(null)
                            }
                        }
                    }
                    .pointerInput(durationMs, trackWidthPx) {
                        // A tap seeks straight to the tapped fraction, with no preview. For
                        // example, x = 300 on a 1200 px area with 3 600 000 ms seeks to 900 000
                        // ms. size is the pointer area's own size, not trackWidthPx.
                        detectTapGestures { offset ->
                            onInteraction()
                            // With no duration or a zero width, a tap counts only as an
                            // interaction.
                            if (durationMs > 0L && size.width > 0) {
                                val fraction = offset.x / size.width
                                onSeekTo((fraction * durationMs).toLong())
                            }
                        }
                    },
                contentAlignment = Alignment.CenterStart
            ) {
                // maxWidth is the track width in dp, used to position the thumb.
                val trackWidth = maxWidth
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .background(Color.White.copy(alpha = 0.30f), RoundedCornerShape(4.dp))
                ) {
                    // The fill and thumb are drawn only while durationMs is positive.
                    if (durationMs > 0L) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(progress)
                                .fillMaxHeight()
                                .background(Kin4ikTheme.colors.brand, RoundedCornerShape(4.dp))
                        )
                        // The thumb's left edge runs from 0 to trackWidth minus its 12 dp size, so
                        // at full progress it sits flush with the right end. For example, a 300 dp
                        // track at progress 0.5 gives an offset of 144 dp.
                        Box(
                            modifier = Modifier
                                .offset(x = (trackWidth - 12.dp) * progress)
                                .size(12.dp)
                                .background(Kin4ikTheme.colors.brand, CircleShape)
                        )
                    }
                }
            }
            // The action row scrolls horizontally, so the optional buttons do not squeeze the
            // others on narrow screens.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spaceXs),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label follows the playing flag: a pause label while playing, otherwise the
                // watch string resource.
                KinPrimaryButton(onClick = {
                    onInteraction()
                    onPlayPause()
                }) { Text(if (playing) "Пауза" else stringResource(R.string.watch)) }
                // The episodes and next-episode buttons appear only when the caller enables them.
                if (showEpisodes) {
                    KinSecondaryButton(onClick = {
                        onInteraction()
                        onEpisodes()
                    }) { Text("☰") }
                }
                if (showNextEpisode) {
                    KinSecondaryButton(onClick = {
                        onInteraction()
                        onNextEpisode()
                    }) { Text("⏭") }
                }
                KinSecondaryButton(onClick = {
                    onInteraction()
                    onSettings()
                }) { Text("⚙") }
                // Switching between remaining and total time is disabled while durationMs is not
                // positive.
                KinSecondaryButton(onClick = {
                    onInteraction()
                    onToggleTimeMode()
                }, enabled = durationMs > 0L) {
                    Text(if (showRemainingTime) "Осталось" else "Длительность")
                }
            }
        }
    }
}

private fun formatTouchTime(positionMs: Long): String {
    return formatPlaybackTime(positionMs)
}

private val touchPlayerBackLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.back)) }

private val touchPlayerEpisodesLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.player_episodes)) }

private val touchPlayerNextEpisodeLabel: @Composable RowScope.() -> Unit = { Text("Следующая серия") }

private val touchPlayerParametersLabel: @Composable RowScope.() -> Unit = { Text("Параметры") }
