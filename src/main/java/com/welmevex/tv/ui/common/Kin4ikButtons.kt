/*
 * Defines a primary and a secondary themed button composable. Each first reads the adaptive
 * layout's interaction target and, for touch or pointer input, hands its arguments to
 * TouchKinButton and returns. Otherwise it builds a TV Material3 Button whose colors, corner
 * radius, focus border and focus scale come from Kin4ikTheme. The two share one layout: a minimum
 * height from the theme dimensions, 18dp horizontal padding, and caller content centered in a Row
 * inside a fixed-height Box.
 */
package com.welmevex.tv.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import com.welmevex.tv.ui.adaptive.LocalAdaptiveLayout
import com.welmevex.tv.ui.theme.Kin4ikTheme

/**
 * The button is filled with the brand color at rest, when focused and when pressed, so focus shows
 * only through the accent border and the scale change.
 */
@Composable
fun KinPrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // This early return skips all the focus styling below. The caller's modifier, enabled flag and
    // content still reach the touch variant.
    if (LocalAdaptiveLayout.current.interactionTarget() == InteractionTarget.TOUCH_POINTER) {
        TouchKinButton(onClick, modifier, enabled, primary = true, content = content)
        return
    }
    val colors = Kin4ikTheme.colors
    val radii = Kin4ikTheme.radii
    val focus = Kin4ikTheme.focus
    val shape = RoundedCornerShape(radii.lg)
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = Kin4ikTheme.dimensions.buttonMinHeight),
        enabled = enabled,
        scale = ButtonDefaults.scale(
            scale = focus.normalScale,
            focusedScale = if (Kin4ikTheme.reduceMotion) focus.normalScale else 1.02f,
        ),
        shape = ButtonDefaults.shape(shape = shape),
        colors = ButtonDefaults.colors(
            containerColor = colors.brand,
            contentColor = colors.background,
            focusedContainerColor = colors.brand,
            focusedContentColor = colors.background,
            pressedContainerColor = colors.brand,
            pressedContentColor = colors.background,
            disabledContainerColor = colors.surfaceElevated,
            disabledContentColor = colors.disabled,
        ),
        border = ButtonDefaults.border(
            border = Border.None,
            focusedBorder = Border(
                border = BorderStroke(focus.strokeWidth, colors.focusAccent),
                shape = shape,
            ),
        ),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 0.dp),
    ) {
        // Vertical padding is 0dp, so this Box's fixed height sets the content height, and the
        // content stays centered in it. The outer heightIn only sets a minimum.
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.height(Kin4ikTheme.dimensions.buttonMinHeight),
            contentAlignment = Alignment.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center, content = content)
        }
    }
}

/**
 * The selected flag changes only the resting colors and border. Focused and pressed states look
 * the same whether or not the button is selected.
 */
@Composable
fun KinSecondaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    if (LocalAdaptiveLayout.current.interactionTarget() == InteractionTarget.TOUCH_POINTER) {
        // Unlike the primary path, the selected flag is passed on to the touch variant.
        TouchKinButton(onClick, modifier, enabled, selected = selected, primary = false, content = content)
        return
    }
    val colors = Kin4ikTheme.colors
    val radii = Kin4ikTheme.radii
    val focus = Kin4ikTheme.focus
    val shape = RoundedCornerShape(radii.lg)
    // At rest, a selected button gets a 1dp accent border at 55% alpha and an unselected one gets
    // a 1dp outline. Both are replaced by the full-strength accent stroke on focus.
    val restingBorder = if (selected) {
        Border(border = BorderStroke(1.dp, colors.focusAccent.copy(alpha = 0.55f)), shape = shape)
    } else {
        Border(border = BorderStroke(1.dp, colors.outline), shape = shape)
    }
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = Kin4ikTheme.dimensions.buttonMinHeight),
        enabled = enabled,
        scale = ButtonDefaults.scale(
            scale = focus.normalScale,
            focusedScale = if (Kin4ikTheme.reduceMotion) focus.normalScale else focus.buttonFocusedScale,
        ),
        shape = ButtonDefaults.shape(shape = shape),
        colors = ButtonDefaults.colors(
            containerColor = if (selected) colors.surfaceElevated else colors.surface,
            contentColor = if (selected) colors.textPrimary else colors.textSecondary,
            focusedContainerColor = colors.surfaceElevated,
            focusedContentColor = colors.textPrimary,
            pressedContainerColor = colors.surfaceElevated,
            pressedContentColor = colors.textPrimary,
            disabledContainerColor = colors.surface,
            disabledContentColor = colors.disabled,
        ),
        border = ButtonDefaults.border(
            border = restingBorder,
            focusedBorder = Border(border = BorderStroke(focus.strokeWidth, colors.focusAccent), shape = shape),
        ),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 0.dp),
    ) {
        // This Box has the same fixed height and centering as in the primary button.
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.height(Kin4ikTheme.dimensions.buttonMinHeight),
            contentAlignment = Alignment.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center, content = content)
        }
    }
}
