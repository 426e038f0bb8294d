/*
 * Draws a TV player's seek bar and the elapsed/remaining time button that sits beside it.
 * PlayerScrubber fills its track with the pending scrub target when there is one, otherwise with
 * the current position, and draws the buffered range beneath it. It owns no scrub state: it only
 * reads scrubTargetMs and reports focus changes, commits and downward moves through callbacks.
 * playerTimeLabel builds the text that PlayerTimeToggle shows, and the caller's onToggle switches
 * the remaining flag.
 */
package com.welmevex.tv.ui.player.components

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.welmevex.tv.ui.common.formatPlaybackTime
import com.welmevex.tv.ui.theme.Kin4ikTheme

@Composable
fun PlayerScrubber(
    currentPos: Long,
    durationMs: Long,
    scrubTargetMs: Long?,
    scrubberFocused: Boolean,
    onScrubberFocusChanged: (Boolean) -> Unit,
    scrubberFocusRequester: FocusRequester,
    onCommitScrub: () -> Unit,
    onFocusDown: () -> Unit,
    onInteraction: () -> Unit,
    modifier: Modifier = Modifier,
    bufferedPos: Long = 0L
) {
    // Preferring the pending target lets the bar preview a seek before it is committed.
    val displayPosition = scrubTargetMs ?: currentPos
    // For example, 30000 of 120000 ms gives 0.25. A target past the end is clamped to 1. A zero or
    // negative duration yields 0f instead of dividing by it.
    val progress = if (durationMs > 0) {
        (displayPosition.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
    } else {
        0f
    }
    // Follows the same rule as progress: 60000 of 120000 ms gives 0.5, and an unknown duration
    // gives an empty buffered layer.
    val bufferedProgress = if (durationMs > 0) {
        (bufferedPos.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
    } else {
        0f
    }
    val colors = Kin4ikTheme.colors
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(28.dp)
            .focusRequester(scrubberFocusRequester)
            .onFocusChanged { onScrubberFocusChanged(it.isFocused) }
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown) {
                    // Only KeyDown is handled; key-up events reach the final false and are not
                    // consumed.
                    when (event.key) {
                        // Center/Enter only consumes the event while a scrub target is pending.
                        Key.DirectionCenter, Key.Enter -> {
                            // onInteraction fires even with no pending target; the event then
                            // falls through unconsumed, so other handlers can still use Center or
                            // Enter.
                            onInteraction()
                            if (scrubTargetMs != null) {
                                onCommitScrub()
                                return@onPreviewKeyEvent true
                            }
                        }
                        // Down is always consumed, so the caller's onFocusDown decides where focus
                        // goes instead of default traversal.
                        Key.DirectionDown -> {
                            onInteraction()
                            onFocusDown()
                            return@onPreviewKeyEvent true
                        }
                        else -> Unit
                    }
                }
                // Left, Right and every other key pass through here unconsumed.
                false
            }
    ) {
        // The track doubles from 4 to 8 dp while focused, and the radius is half its height so the
        // ends stay rounded.
        val trackHeight = if (scrubberFocused) 8.dp else 4.dp
        val radius = if (scrubberFocused) 4.dp else 2.dp
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(trackHeight)
                .align(Alignment.Center)
                .background(Color.White.copy(alpha = 0.20f), RoundedCornerShape(radius))
        ) {
            // The buffered fill is drawn first so the progress fill, drawn after it in the same
            // Box, paints on top.
            if (bufferedProgress > 0f) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(bufferedProgress)
                        .fillMaxHeight()
                        .background(Color.White.copy(alpha = 0.38f), RoundedCornerShape(radius))
                )
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress)
                    .fillMaxHeight()
                    .background(colors.brand, RoundedCornerShape(radius))
            )
        }
        if (scrubberFocused) {
            val thumbSize = 18.dp
            // The travel is the width minus the thumb so the thumb stays inside the bar. For
            // example, at 400 dp and progress 0.5 the offset is (400 - 18) * 0.5 = 191 dp.
            // Clamping at zero covers a bar narrower than the thumb.
            val thumbX = (maxWidth - thumbSize) * progress
            Box(
                modifier = Modifier
                    .offset(x = thumbX.coerceAtLeast(0.dp))
                    .size(thumbSize)
                    .align(Alignment.CenterStart)
                    .background(colors.focusAccent, CircleShape)
            ) {
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .align(Alignment.Center)
                        .background(Color.White, CircleShape)
                )
            }
        }
    }
}

/**
 * A negative position shows as zero. With no known duration, only the position is shown and
 * remaining is ignored. In remaining mode the difference is clamped, so a position past the end
 * shows as minus zero rather than a negative time.
 */
internal fun playerTimeLabel(positionMs: Long, durationMs: Long, remaining: Boolean): String {
    val safePosition = positionMs.coerceAtLeast(0L)
    if (durationMs <= 0L) return formatPlaybackTime(safePosition)
    val safeDuration = durationMs.coerceAtLeast(0L)
    return if (remaining) {
        "${formatPlaybackTime(safePosition)} / -${formatPlaybackTime((safeDuration - safePosition).coerceAtLeast(0L))}"
    } else {
        "${formatPlaybackTime(safePosition)} / ${formatPlaybackTime(safeDuration)}"
    }
}

@Composable
fun PlayerTimeToggle(
    positionMs: Long,
    durationMs: Long,
    remaining: Boolean,
    onToggle: () -> Unit,
    onInteraction: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The button is disabled without a duration, since the label ignores remaining then. Its fixed
    // width and monospace digits keep it the same size as the time changes.
    PlayerControlButton(
        onClick = {
            onInteraction()
            onToggle()
        },
        modifier = modifier.width(210.dp),
        enabled = durationMs > 0L
    ) {
        Text(
            playerTimeLabel(positionMs, durationMs, remaining),
            modifier = Modifier.fillMaxWidth(),
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
