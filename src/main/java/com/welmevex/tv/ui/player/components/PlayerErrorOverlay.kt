/*
 * Draws a full-screen black error screen for the player, showing the message above Retry and Go
 * Back actions. PlayerErrorOverlay measures its available space with BoxWithConstraints and passes
 * that space and the system font scale to shouldStackPlayerOverlayActions. It then hands the
 * result to PlayerErrorActions, which lays the buttons out as a column or a row. In both layouts
 * the caller's FocusRequester is attached to Retry, so focus can only be requested once that
 * button is composed.
 */
package com.welmevex.tv.ui.player.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.welmevex.tv.ui.adaptive.LocalAdaptiveLayout
import com.welmevex.tv.ui.common.KinPrimaryButton
import com.welmevex.tv.ui.common.KinSecondaryButton

@Composable
fun PlayerErrorOverlay(
    errorMessage: String,
    focusRequester: FocusRequester,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val layout = LocalAdaptiveLayout.current
    val isTv = layout.isTv
    val fontScale = LocalDensity.current.fontScale

    // BoxWithConstraints exposes maxWidth and maxHeight, so the stacking decision follows the
    // space actually given to the overlay rather than the whole screen.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .then(if (isTv) Modifier else Modifier.windowInsetsPadding(WindowInsets.safeDrawing))
    ) {
        // The .value of maxWidth and maxHeight is in dp units, which matches the dp thresholds in
        // shouldStackPlayerOverlayActions.
        val shouldStackActions = shouldStackPlayerOverlayActions(
            widthDp = maxWidth.value,
            heightDp = maxHeight.value,
            fontScale = fontScale
        )

        // A LazyColumn lets the content scroll when large fonts or a short window make it taller
        // than the screen, while Arrangement.Center keeps it centred when it fits.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = if (isTv) 48.dp else 16.dp, vertical = if (isTv) 48.dp else 16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            item {
                Column(
                    modifier = Modifier
                        .widthIn(max = 720.dp)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = errorMessage,
                        color = Color(0xFFFF6B6B),
                        style = MaterialTheme.typography.headlineSmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )

                    PlayerErrorActions(
                        stackActions = shouldStackActions,
                        requester = focusRequester,
                        onRetry = onRetry,
                        onBack = onBack
                    )
                }
            }
        }
    }
}

@Composable
private fun PlayerErrorActions(
    stackActions: Boolean,
    requester: FocusRequester,
    onRetry: () -> Unit,
    onBack: () -> Unit
) {
    // When the buttons are stacked, each fills the column width so both get the same wide target.
    if (stackActions) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            KinPrimaryButton(
                onClick = onRetry,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(requester)
            ) {
                Text(text = "Retry")
            }

            KinSecondaryButton(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(text = "Go Back")
            }
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            KinPrimaryButton(
                onClick = onRetry,
                modifier = Modifier.focusRequester(requester)
            ) {
                Text(text = "Retry")
            }

            KinSecondaryButton(onClick = onBack) {
                Text(text = "Go Back")
            }
        }
    }
}

/**
 * Returns true if any one limit is hit. For example, 960x540 at font scale 1.0 gives false, so the
 * buttons sit in a row. A width of 400 gives true. A font scale of exactly 1.3 also gives true,
 * because that check uses >=.
 */
internal fun shouldStackPlayerOverlayActions(
    widthDp: Float,
    heightDp: Float,
    fontScale: Float
): Boolean = widthDp < 480f || heightDp < 360f || fontScale >= 1.3f
