package com.welmevex.tv.ui.common

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ButtonColors
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ButtonScale
import androidx.tv.material3.ButtonShape
import com.welmevex.tv.ui.theme.Kin4ikTheme

val CardCornerShape = RoundedCornerShape(CardGeometry.cornerRadius)

/**
 * focused only changes the resting colors, so an unfocused button can still look highlighted.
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
 * radius is read as dp, so the default gives 14.dp corners.
 */
@Composable
fun tvButtonShape(radius: Float = 14f): ButtonShape = ButtonDefaults.shape(
    shape = RoundedCornerShape(radius.dp),
)

/**
 * Reduced motion pins the focused scale to 1f and ignores focusedScale.
 */
@Composable
fun tvButtonScale(focusedScale: Float = 1.05f): ButtonScale = ButtonDefaults.scale(
    scale = 1f,
    focusedScale = if (Kin4ikTheme.reduceMotion) 1f else focusedScale,
)
