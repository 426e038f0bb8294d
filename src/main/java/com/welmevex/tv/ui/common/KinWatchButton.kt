/*
 * Draws one focusable TV play button with two looks: a brand-filled start style and an elevated
 * resume style. A remembered interaction source is shared by clickable and the border, so the
 * border thickens and switches to the accent color while the button has focus. Progress is clamped
 * and used only in resume mode. It drives both the semantics state description and a translucent
 * fill layer drawn beneath the icon and label row. Clicks are disabled when canPlay is false, and
 * because the default indication is turned off, the border is the only focus cue.
 */
package com.welmevex.tv.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.welmevex.tv.R
import com.welmevex.tv.ui.theme.Kin4ikTheme

/**
 * Primary watch button. When a resume position exists, the watched fraction
 * is drawn as a partial fill behind the label and exposed as a state description.
 */
@Composable
fun KinWatchButton(
    onClick: () -> Unit,
    canPlay: Boolean,
    hasResume: Boolean,
    progress: Float?,
    modifier: Modifier = Modifier,
) {
    val colors = Kin4ikTheme.colors
    val shape = RoundedCornerShape(Kin4ikTheme.radii.lg)
    // This same source must be passed to clickable below; otherwise focus is never collected and
    // the border never changes.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()

    // Out-of-range values are clamped, e.g. 1.4f becomes 1f and -0.2f becomes 0f. Null progress,
    // or hasResume false, yields null, which turns off both the state description and the fill.
    val safeProgress = if (hasResume) progress?.coerceIn(0f, 1f) else null

    Box(
        modifier = modifier
            .heightIn(min = Kin4ikTheme.dimensions.buttonMinHeight)
            .clip(shape)
            .background(
                if (hasResume) colors.surfaceElevated
                else colors.brand,
            )
            .then(
                if (safeProgress == null) Modifier
                else Modifier.semantics {
                    // The percent is truncated, not rounded: 0.999f reads 99 and 0.005f reads 0.
                    stateDescription = "Просмотрено ${(safeProgress * 100).toInt()} процентов"
                },
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = canPlay,
                role = Role.Button,
                onClick = onClick,
            )
            .border(
                width = if (focused) Kin4ikTheme.focus.strokeWidth else 1.dp,
                color =
                    if (focused) colors.focusAccent
                    else if (hasResume) colors.outline
                    else Color.Transparent,
                shape = shape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A zero fraction composes no fill layer, but the state description above still reports 0
        // percent.
        if (safeProgress != null && safeProgress > 0f) {
            // matchParentSize sizes this overlay to the outer box after measurement without
            // affecting that box's own size.
            Box(modifier = Modifier.matchParentSize()) {
                // The fill grows from the start edge, so its width is the watched fraction, e.g.
                // 0.25f covers a quarter of the button.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(safeProgress)
                        .height(Kin4ikTheme.dimensions.buttonMinHeight)
                        .background(colors.brand.copy(alpha = 0.43f)),
                )
            }
        }

        // Declared after the fill so it is drawn on top of it.
        Row(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .height(Kin4ikTheme.dimensions.buttonMinHeight),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The icon has no content description because the label carries the meaning. In start
            // mode the background color is used to contrast with the brand fill.
            Icon(
                painter = painterResource(R.drawable.ic_play),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (hasResume) colors.textPrimary else colors.background,
            )
            Text(
                text = if (hasResume) "Продолжить" else "Смотреть",
                color = if (hasResume) colors.textPrimary else colors.background,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
