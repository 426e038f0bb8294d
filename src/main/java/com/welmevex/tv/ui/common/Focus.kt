/*
 * Builds TV focus styling from theme values: a card shape, button colors, shape and scale, and a
 * modifier that draws a focus fill and ring. The button helpers read Kin4ikTheme, so they must be
 * called during composition. The modifier keeps its own focus flag and swaps the background and
 * border whenever focus changes.
 */
package com.welmevex.tv.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ButtonColors
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ButtonScale
import androidx.tv.material3.ButtonShape
import com.welmevex.tv.ui.theme.Kin4ikTheme
import com.welmevex.tv.ui.theme.KinPalette
import com.welmevex.tv.ui.theme.KinTokens

/**
 * Uses CardGeometry.cornerRadius, so anything clipped with it gets the card's corner radius.
 */
val cardCornerShape = RoundedCornerShape(CardGeometry.cornerRadius)

/**
 * With focused = true, the resting container and content match the focused and pressed ones, so
 * the button looks focused even when it has no focus.
 */
@Composable
fun tvAccentButtonColors(
    focused: Boolean = false,
): ButtonColors = ButtonDefaults.colors(
    containerColor = if (focused) Kin4ikTheme.colors.surfaceElevated else Kin4ikTheme.colors.surface,
    contentColor = if (focused) Kin4ikTheme.colors.textPrimary else Kin4ikTheme.colors.textSecondary,
    focusedContainerColor = Kin4ikTheme.colors.surfaceElevated,
    focusedContentColor = Kin4ikTheme.colors.textPrimary,
    pressedContainerColor = Kin4ikTheme.colors.surfaceElevated,
    pressedContentColor = Kin4ikTheme.colors.textPrimary,
    disabledContainerColor = Kin4ikTheme.colors.surface,
    disabledContentColor = Kin4ikTheme.colors.disabled,
)

/**
 * radiusDp is read as dp, so the default gives 14.dp corners.
 */
@Composable
fun tvButtonShape(radiusDp: Float = 14f): ButtonShape = ButtonDefaults.shape(
    shape = RoundedCornerShape(radiusDp.dp),
)

/**
 * The resting scale stays 1f, and under reduceMotion the focused scale is also forced to 1f. So
 * the 1.05 default enlarges a button only when motion is allowed.
 */
@Composable
fun tvButtonScale(focusedScale: Float = 1.05f): ButtonScale = ButtonDefaults.scale(
    scale = 1f,
    focusedScale = if (Kin4ikTheme.reduceMotion) 1f else focusedScale,
)

/**
 * A clickable, focusable surface that fills with [container] at rest and with the elevated surface
 * plus the focus ring when focused; [border], if set, rings the active item while it is unfocused.
 */
fun Modifier.defaultColorFocus(
    colors: KinPalette,
    shape: Shape,
    container: Color,
    border: Dp? = null,
    onClick: () -> Unit,
): Modifier = composed {
    // Remembered for each composed instance; it starts false and only onFocusChanged below updates
    // it.
    var focused by remember { mutableStateOf(false) }
    // Focus wins over the active border, and with neither set no border is drawn.
    val ring = when {
        focused -> Modifier.border(KinTokens.focus.strokeWidth, colors.focusAccent, shape)
        // Uses the caller's width and the accent color at 55% alpha, so it reads weaker than the
        // focus ring.
        border != null -> Modifier.border(border, colors.focusAccent.copy(alpha = 0.55f), shape)
        else -> Modifier
    }
    // onFocusChanged comes before clickable so it sees the focus of the focusable node that
    // clickable adds. clip comes before background so the fill follows the shape. With indication
    // null there is no ripple, and the feedback is only the fill and the ring.
    onFocusChanged { focused = it.isFocused }
        .clip(shape)
        .background(if (focused) colors.surfaceElevated else container)
        .then(ring)
        .clickable(interactionSource = null, indication = null, onClick = onClick)
}
