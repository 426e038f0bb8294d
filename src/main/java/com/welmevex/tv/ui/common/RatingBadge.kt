package com.welmevex.tv.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.welmevex.tv.ui.theme.Kin4ikTheme
import java.util.Locale

/**
 * "★ 7.4" on a dark chip; draws nothing without a positive rating. [focusable] lets D-pad focus
 * stop on it (a hero banner with nothing else to focus), [large] is the details-page size.
 */
@Composable
fun RatingBadge(
    rating: Double?,
    modifier: Modifier = Modifier,
    focusable: Boolean = false,
    large: Boolean = false,
) {
    if (rating == null || rating <= 0.0) return
    val colors = Kin4ikTheme.colors
    Text(
        text = "★ " + String.format(Locale.US, "%.1f", rating),
        modifier = modifier
            .then(if (focusable) Modifier.focusable() else Modifier)
            .background(colors.background.copy(alpha = 0.8f), RoundedCornerShape(Kin4ikTheme.radii.md))
            .padding(horizontal = if (large) 12.dp else 8.dp, vertical = if (large) 6.dp else 3.dp),
        color = colors.rating,
        fontWeight = FontWeight.SemiBold,
        style = if (large) MaterialTheme.typography.titleMedium else MaterialTheme.typography.labelMedium,
    )
}
