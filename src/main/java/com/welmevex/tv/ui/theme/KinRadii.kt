package com.welmevex.tv.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Corner radii: md for small chips, lg for buttons and dialogs, xl for poster cards.
 */
data class KinRadii(
    val md: Dp = 10.dp,
    val lg: Dp = 14.dp,
    val xl: Dp = 18.dp,
)
