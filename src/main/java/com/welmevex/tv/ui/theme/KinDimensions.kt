/*
 * Groups the theme's spacing scale and fixed component sizes into one immutable value.
 */
package com.welmevex.tv.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Every field has a default, so KinDimensions() gives the full set and copy() can override single
 * values.
 */
data class KinDimensions(
    val spaceXxs: Dp = 4.dp,
    val spaceXs: Dp = 8.dp,
    val spaceSm: Dp = 12.dp,
    val spaceMd: Dp = 16.dp,
    val spaceLg: Dp = 24.dp,
    val spaceXl: Dp = 32.dp,
    val spaceXxl: Dp = 48.dp,
    val buttonMinHeight: Dp = 48.dp,
    val navRailCollapsed: Dp = 68.dp,
    val navRailExpanded: Dp = 220.dp,
)
