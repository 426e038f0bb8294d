package com.welmevex.tv.ui.common

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.welmevex.tv.ui.theme.KinTokens

/**
 * Poster card dimensions and focus feedback shared by row and grid layouts.
 */
object CardGeometry {
    val width: Dp = 154.dp
    val height: Dp = 284.dp
    /**
     * Leaves 66.dp of the 284.dp card height below the poster.
     */
    val posterHeight: Dp = 218.dp
    val cornerRadius: Dp = KinTokens.radii.xl
    val safeInset: Dp = 12.dp
    val focusBorderWidth: Dp = KinTokens.focus.strokeWidth
    /**
     * Equal to NormalScale, so a focused card keeps its size.
     */
    const val FocusedScale: Float = 1f
    const val NormalScale: Float = 1f
}
