/*
 * Draws a centred line of white text on a rounded, translucent black pill.
 */
package com.welmevex.tv.ui.player.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

/** A short playback notice (seek step, quality fallback, restored position) on a dark pill. */
@Composable
fun PlayerPlaybackNotice(
    text: String,
    modifier: Modifier = Modifier,
) {
    // The outer padding is applied before the background, so a transparent 16dp margin surrounds
    // the pill; the inner padding sits inside it.
    Text(
        text = text,
        color = Color.White,
        style = MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.Center,
        modifier = modifier
            .padding(16.dp)
            .background(Color.Black.copy(alpha = 0.72f), RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 8.dp),
    )
}
