/*
 * Draws the TV player's control overlay: a top bar with the title, an optional episode subtitle,
 * the video resolution and a clock, and a bottom dock with the scrubber and a row of buttons.
 * PlayerControlsOverlay keeps no playback state of its own: every value comes in as a parameter,
 * and every action goes back out through a callback. Each button calls onInteraction before its
 * own action. PlayerControlButton gives all buttons a fixed 48 dp height, no focus scaling and a
 * thicker accent border when focused. Focus moves between the scrubber and the button row through
 * two FocusRequesters owned by the caller: Down from the scrubber goes to play/pause, and Up
 * anywhere in the button row goes back to the scrubber.
 */
package com.welmevex.tv.ui.player.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.welmevex.tv.data.model.SeriesInfo
import com.welmevex.tv.ui.common.tvAccentButtonColors
import com.welmevex.tv.ui.player.formatCurrentResolution
import com.welmevex.tv.ui.player.formatPlayerEpisodeSubtitle
import com.welmevex.tv.ui.theme.Kin4ikTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Shared control height; icon-only buttons also use it as their width, so they render as 48 by 48
 * squares.
 */
val PlayerControlHeight = 48.dp

/**
 * Every scale argument is 1f, so focus never enlarges the button and the focused border is the
 * only focus cue. contentPadding is zero because the inner Row sets its own padding and size.
 */
@Composable
fun PlayerControlButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    iconOnly: Boolean = false,
    content: @Composable RowScope.() -> Unit
) {
    // One shape object is used for the button and all three borders, so the outline follows the
    // same rounded corners in every state.
    val shape = RoundedCornerShape(14.dp)
    val colors = Kin4ikTheme.colors
    // Unfocused and disabled borders are the same 1 dp outline, so the border alone does not tell
    // a disabled button from an idle one. Only focus swaps in the theme's stroke width and accent
    // colour.
    Button(
        onClick = onClick,
        modifier = modifier.height(PlayerControlHeight),
        enabled = enabled,
        scale = ButtonDefaults.scale(1f, 1f, 1f, 1f, 1f),
        shape = ButtonDefaults.shape(shape = shape),
        colors = tvAccentButtonColors(),
        contentPadding = PaddingValues(0.dp),
        border = ButtonDefaults.border(
            border = Border(
                border = BorderStroke(1.dp, colors.outline),
                shape = shape
            ),
            focusedBorder = Border(
                border = BorderStroke(Kin4ikTheme.focus.strokeWidth, colors.focusAccent),
                shape = shape
            ),
            disabledBorder = Border(
                border = BorderStroke(1.dp, colors.outline),
                shape = shape
            )
        )
    ) {
        // With iconOnly the width is pinned to 48 dp and there is no horizontal padding, giving a
        // square. Otherwise the width follows the content plus 16 dp on each side, so the settings
        // button's 32 dp icon yields a 64 dp wide button.
        Row(
            modifier = Modifier
                .then(if (iconOnly) Modifier.width(PlayerControlHeight) else Modifier)
                .height(PlayerControlHeight)
                .padding(horizontal = if (iconOnly) 0.dp else 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            content()
        }
    }
}

/**
 * Returns the current HH:mm in the default locale. The string is held in state, so callers
 * recompose when the minute changes.
 */
@Composable
private fun rememberCurrentTime(): String {
    // The initial value is formatted during the first composition, so the clock shows at once
    // instead of waiting for the effect's first pass.
    var timeStr by remember { mutableStateOf(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())) }
    // Keyed on Unit, the loop starts once when this enters composition and is cancelled when it
    // leaves, which ends the isActive loop. Polling every 15 s means the shown minute can lag the
    // real clock by up to 15 s. Writing an equal string does not trigger recomposition, because
    // the default state policy compares values structurally.
    LaunchedEffect(Unit) {
        while (isActive) {
            timeStr = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            delay(15_000)
        }
    }
    return timeStr
}

/**
 * A non-null scrubTargetMs marks a pending scrub; the time label then shows that target instead of
 * currentPos. bufferedPos defaults to 0 and is passed only to the scrubber.
 */
@Composable
fun PlayerControlsOverlay(
    title: String,
    isPlaying: Boolean,
    currentPos: Long,
    durationMs: Long,
    scrubTargetMs: Long?,
    scrubberFocused: Boolean,
    videoWidth: Int,
    videoHeight: Int,
    seriesInfo: SeriesInfo?,
    currentSeason: Int,
    currentEpisode: Int,
    showRemainingTime: Boolean,
    bufferedPos: Long = 0L,
    scrubberFocusRequester: FocusRequester,
    playPauseFocusRequester: FocusRequester,
    onScrubberFocusChanged: (Boolean) -> Unit,
    onCommitScrub: () -> Unit,
    onToggleTimeMode: () -> Unit,
    onPlayPauseToggle: () -> Unit,
    onPrevEpisode: () -> Unit,
    onNextEpisode: () -> Unit,
    onOpenEpisodesMenu: () -> Unit,
    onOpenSettingsMenu: () -> Unit,
    onBackClick: () -> Unit,
    onInteraction: () -> Unit,
    modifier: Modifier = Modifier
) {
    val currentTime = rememberCurrentTime()
    // The subtitle can be null; then the top bar shows just the title line.
    val subtitle = formatPlayerEpisodeSubtitle(seriesInfo, currentSeason, currentEpisode)

    // The top bar and the dock are aligned to TopCenter and BottomCenter inside a full-size Box,
    // leaving the middle of the screen uncovered.
    Box(modifier = modifier.fillMaxSize()) {
        // Top bar
        Box(
            modifier = Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.85f), Color.Transparent)))
                .padding(horizontal = 48.dp, vertical = 24.dp)
                .align(Alignment.TopCenter)
        ) {
            // The title column takes weight 1f, so a long title or subtitle is cut off with an
            // ellipsis instead of pushing the resolution and clock chip off screen.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(title, style = MaterialTheme.typography.headlineMedium, color = Color.White, overflow = TextOverflow.Ellipsis, maxLines = 1, fontWeight = FontWeight.Bold)
                    if (subtitle != null) {
                        Text(subtitle, style = MaterialTheme.typography.titleMedium, color = Color.White.copy(alpha = 0.72f), overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }
                Box(modifier = Modifier.background(Color.White.copy(alpha = 0.12f), RoundedCornerShape(12.dp)).padding(horizontal = 14.dp, vertical = 6.dp)) {
                    // listOfNotNull drops a null resolution, so the chip reads either
                    // "<resolution>   ·   HH:mm" or just the clock.
                    Text(
                        text = listOfNotNull(formatCurrentResolution(videoWidth, videoHeight), currentTime).joinToString("   ·   "),
                        style = MaterialTheme.typography.titleMedium,
                        color = Color.White.copy(alpha = 0.90f),
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }

        // Bottom dock: scrubber row + control buttons row
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp, vertical = 24.dp)
                .background(Color(0xCC141414), RoundedCornerShape(24.dp))
                .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(24.dp))
                .padding(horizontal = 28.dp, vertical = 20.dp)
                .align(Alignment.BottomCenter)
        ) {
            // In the dock's modifier chain, the first padding acts as an outer margin from the
            // screen edges. The background and border are drawn inside that margin, and the second
            // padding insets this column within the rounded panel. The scrubber's onFocusDown
            // hands focus to the play/pause button.
            Column(modifier = Modifier.fillMaxWidth()) {
                // Scrubber always visible
                PlayerScrubber(
                    currentPos = currentPos,
                    durationMs = durationMs,
                    scrubTargetMs = scrubTargetMs,
                    scrubberFocused = scrubberFocused,
                    onScrubberFocusChanged = onScrubberFocusChanged,
                    scrubberFocusRequester = scrubberFocusRequester,
                    onCommitScrub = onCommitScrub,
                    onFocusDown = { playPauseFocusRequester.requestFocus() },
                    onInteraction = onInteraction,
                    bufferedPos = bufferedPos,
                )
                Spacer(modifier = Modifier.height(12.dp))

                // Button row
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .onPreviewKeyEvent { keyEvent ->
                            if (keyEvent.type == KeyEventType.KeyDown &&
                                keyEvent.key == Key.DirectionUp
                            ) {
                                // onPreviewKeyEvent runs on the Row before its children see the
                                // event, so Up on any button in the row is consumed and focus
                                // jumps to the scrubber. Only KeyDown of Up returns true; all
                                // other keys and key-ups fall through to the buttons, so Left,
                                // Right and select still work.
                                onInteraction()
                                scrubberFocusRequester.requestFocus()
                                true
                            } else false
                        },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Prev/Play/Next + episodes in one horizontal strip
                    LazyRow(
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Previous, next and episodes exist only when seriesInfo is set. For a
                        // film, play/pause is the only item in the lazy row. Fixed item keys keep
                        // each button's identity stable if the set of items changes.
                        if (seriesInfo != null) {
                            item(key = "prev") {
                                PlayerControlButton(
                                    onClick = { onInteraction(); onPrevEpisode() },
                                    iconOnly = true
                                ) {
                                    Icon(imageVector = Icons.Rounded.SkipPrevious, contentDescription = "Previous episode", modifier = Modifier.size(32.dp))
                                }
                            }
                        }
                        // The play item is emitted in both cases and is the only one carrying
                        // playPauseFocusRequester, the target of the scrubber's Down.
                        item(key = "play") {
                            PlayerControlButton(
                                onClick = { onInteraction(); onPlayPauseToggle() },
                                modifier = Modifier.focusRequester(playPauseFocusRequester),
                                iconOnly = true
                            ) {
                                // The icon and its description follow isPlaying: Pause while
                                // playing, Play while paused.
                                Icon(
                                    imageVector = if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                                    contentDescription = if (isPlaying) "Pause" else "Play",
                                    modifier = Modifier.size(32.dp)
                                )
                            }
                        }
                        // Next and episodes share one null check, so both appear and disappear
                        // together with previous.
                        if (seriesInfo != null) {
                            item(key = "next") {
                                PlayerControlButton(
                                    onClick = { onInteraction(); onNextEpisode() },
                                    iconOnly = true
                                ) {
                                    Icon(imageVector = Icons.Rounded.SkipNext, contentDescription = "Next episode", modifier = Modifier.size(32.dp))
                                }
                            }
                            item(key = "episodes") {
                                PlayerControlButton(
                                    onClick = { onInteraction(); onOpenEpisodesMenu() },
                                    iconOnly = true
                                ) {
                                    Icon(imageVector = Icons.Rounded.VideoLibrary, contentDescription = "Episodes", modifier = Modifier.size(32.dp))
                                }
                            }
                        }
                    }
                    // Settings sits outside the LazyRow, so it stays pinned after the strip, while
                    // the weighted LazyRow takes the remaining width. It is not iconOnly, so with
                    // 16 dp side padding it is 64 dp wide.
                    PlayerControlButton(
                        onClick = { onInteraction(); onOpenSettingsMenu() },
                        content = {
                            Icon(imageVector = Icons.Rounded.Settings, contentDescription = "Player settings", modifier = Modifier.size(32.dp))
                        }
                    )

                    // Time values
                    PlayerTimeToggle(
                        positionMs = if (scrubTargetMs != null) scrubTargetMs else currentPos,
                        durationMs = durationMs,
                        remaining = showRemainingTime,
                        onToggle = onToggleTimeMode,
                        onInteraction = onInteraction
                    )
                    // Close ends the row and, like the other buttons, calls onInteraction before
                    // onBackClick. The time toggle before it receives scrubTargetMs when that is
                    // non-null: with playback at 10:00 and a pending target of 12:30, it is given
                    // 12:30, not 10:00.
                    PlayerControlButton(
                        onClick = { onInteraction(); onBackClick() },
                        content = {
                            Icon(
                                imageVector = Icons.Rounded.Close,
                                contentDescription = "Close",
                                modifier = Modifier.size(32.dp)
                            )
                        }
                    )
                }
            }
        }
    }
}
