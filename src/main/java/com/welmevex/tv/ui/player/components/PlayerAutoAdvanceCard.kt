/*
 * Renders the player's auto-advance overlay: a dark rounded card that counts down to the next item
 * and offers "watch now" and "cancel" buttons. The countdown, and when it moves, belong to the
 * caller, which passes it in on every recomposition. On TV the card sits near the bottom, and
 * focus is requested on the primary button. On other devices the card is centred inside the
 * safe-drawing insets and can scroll. Available size and font scale decide whether the two buttons
 * stack vertically or sit side by side.
 */
package com.welmevex.tv.ui.player.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.welmevex.tv.R
import com.welmevex.tv.ui.adaptive.LocalAdaptiveLayout
import com.welmevex.tv.ui.common.KinPrimaryButton
import com.welmevex.tv.ui.common.KinSecondaryButton

@Composable
fun PlayerAutoAdvanceCard(
    countdown: Int,
    onWatchNext: () -> Unit,
    onCancel: () -> Unit,
    onInteraction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A countdown of zero or below hides the card entirely, so when the caller ticks from 1 to 0
    // the overlay disappears without any extra flag.
    if (countdown <= 0) return
    val tvMode = LocalAdaptiveLayout.current.isTv
    val fontScale = LocalDensity.current.fontScale
    // On TV, move focus to the primary button when the card appears.
    val watchNowFocus = remember { FocusRequester() }
    // Keyed on tvMode only, so countdown ticks do not re-run it. Focus is requested once when the
    // card enters composition, and again only if tvMode flips.
    LaunchedEffect(tvMode) {
        if (!tvMode) return@LaunchedEffect
        try { watchNowFocus.requestFocus() } catch (_: Exception) { /* not composed yet */ }
    }
    // Phones: keep the card clear of system bars and display cutouts.
    val overlayModifier = modifier
        .fillMaxSize()
        .then(
            if (tvMode) Modifier // TV: no insets
            else Modifier.windowInsetsPadding(WindowInsets.safeDrawing),
        )
    // BoxWithConstraints exposes maxWidth and maxHeight after the phone inset padding has been
    // applied, so the stacking decision and the height cap below see the space actually usable.
    BoxWithConstraints(
        modifier = overlayModifier,
        contentAlignment = if (tvMode) Alignment.BottomCenter else Alignment.Center,
    ) {
        // The dp sizes are passed as raw floats together with the font scale. A true result
        // switches the buttons from a Row to a full-width Column.
        val shouldStackPlayerOverlayActions = shouldStackPlayerOverlayActions(maxWidth.value, maxHeight.value, fontScale)
        val autoAdvanceScrollState = rememberScrollState()
        // Order matters here. Padding placed before background stays outside the card as
        // transparent margin, while the final 20dp padding lies inside the coloured area. On
        // phones, heightIn(max = maxHeight) followed by verticalScroll lets a card taller than the
        // screen scroll instead of being clipped. On TV the card only wraps its content, up to
        // 560dp.
        val autoAdvanceCardModifier = Modifier
            // TV: fixed 240dp clearance from the screen bottom. Phones: 16dp padding
            // on top of the Box-level safeDrawing inset.
            .then(
                if (tvMode) Modifier.padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 240.dp)
                else Modifier.padding(16.dp),
            )
            .widthIn(max = 560.dp)
            .then(
                if (tvMode) Modifier
                else Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxHeight)
                    .verticalScroll(autoAdvanceScrollState),
            )
            .background(Color(0xFF1E1E1E), RoundedCornerShape(16.dp))
            .padding(20.dp)

        Column(
            modifier = autoAdvanceCardModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title string takes the countdown as a format argument, so it is rebuilt on every
            // tick.
            Text(
                text = stringResource(R.string.auto_advance_title, countdown),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(modifier = Modifier.height(12.dp))
            if (shouldStackPlayerOverlayActions) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // In both layouts onInteraction runs before onWatchNext or onCancel, so the
                    // caller sees the interaction before acting on the choice.
                    KinPrimaryButton(
                        onClick = { onInteraction(); onWatchNext() },
                        modifier = Modifier
                            .fillMaxWidth()
                            // Focus target on TV only.
                            .then(if (tvMode) Modifier.focusRequester(watchNowFocus) else Modifier),
                    ) { Text(stringResource(R.string.auto_advance_watch_now)) }
                    KinSecondaryButton(
                        onClick = { onInteraction(); onCancel() },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.auto_advance_cancel)) }
                }
            } else {
                // In the side-by-side layout the buttons wrap their content rather than filling
                // the width.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    KinPrimaryButton(
                        onClick = { onInteraction(); onWatchNext() },
                        modifier = if (tvMode) Modifier.focusRequester(watchNowFocus) else Modifier,
                    ) { Text(stringResource(R.string.auto_advance_watch_now)) }
                    KinSecondaryButton(
                        onClick = { onInteraction(); onCancel() },
                    ) { Text(stringResource(R.string.auto_advance_cancel)) }
                }
            }
        }
    }
}
