/*
 * Draws a touch-clickable row-shaped button whose container, content and border colours come from
 * theme colours, picked from the enabled, primary, selected and pressed flags. Pressed state is
 * read from the same interaction source that the clickable modifier feeds, so colours follow
 * touches while the default indication is turned off. The chosen content colour reaches the
 * caller's content through LocalContentColor.
 */
package com.welmevex.tv.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.tv.material3.LocalContentColor
import com.welmevex.tv.ui.theme.Kin4ikTheme

@Composable
internal fun TouchKinButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    primary: Boolean,
    content: @Composable RowScope.() -> Unit
) {
    val colors = Kin4ikTheme.colors
    val shape = RoundedCornerShape(Kin4ikTheme.radii.lg)
    // Remembered so one source lasts across recompositions; clickable emits press interactions
    // into it, which the next line turns into state.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Branch order matters: the disabled checks come first, so enabled=false with primary=true
    // gives surfaceElevated rather than brand.
    val containerColor = when {
        !enabled && primary -> colors.surfaceElevated
        !enabled -> colors.surface
        primary -> colors.brand
        selected || pressed -> colors.surfaceElevated
        else -> colors.surface
    }
    val contentColor = when {
        !enabled -> colors.disabled
        primary -> colors.background
        selected || pressed -> colors.textPrimary
        else -> colors.textSecondary
    }
    // Unlike the fills, the border ignores enabled, so a disabled selected button still shows the
    // accent border at 0.55 alpha.
    val borderColor = when {
        primary -> Color.Transparent
        selected || pressed -> colors.focusAccent.copy(alpha = 0.55f)
        else -> colors.outline
    }
    // Primary buttons don't expose a selected state to accessibility services
    val semanticsModifier = if (primary) Modifier else Modifier.semantics {
        this.selected = selected
    }

    // Clip runs before background and border so both follow the rounded shape, and padding comes
    // after clickable so the whole 48dp-minimum area takes touches.
    Row(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(containerColor)
            .border(width = 1.dp, color = borderColor, shape = shape)
            .then(semanticsModifier)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Content drawn here reads this colour as its default tint.
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            content()
        }
    }
}
