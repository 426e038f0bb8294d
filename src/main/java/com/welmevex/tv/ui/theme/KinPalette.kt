package com.welmevex.tv.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * There are no defaults, unlike the other theme classes, so every color must be passed in.
 */
data class KinPalette(
    val background: Color,
    val surface: Color,
    val surfaceElevated: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val brand: Color,
    val focusAccent: Color,
    val error: Color,
    val success: Color,
    val warning: Color,
    val rating: Color,
    val outline: Color,
    val disabled: Color,
    /** Content drawn on brand or accent fills. */
    val onAccent: Color,
    /** A faint brand tint marking the current or watched item. */
    val accentSoft: Color,
)
