package com.welmevex.tv.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Scales multiply size, so 1.03 turns a 200 dp card into 206 dp.
 */
data class KinFocus(
    val strokeWidth: Dp = 2.5.dp,
    val normalScale: Float = 1f,
    val cardFocusedScale: Float = 1.03f,
    val buttonFocusedScale: Float = 1.05f,
    /** Border width marking the active (current) item while it is not focused. */
    val activeBorder: Dp = 1.5.dp,
)
