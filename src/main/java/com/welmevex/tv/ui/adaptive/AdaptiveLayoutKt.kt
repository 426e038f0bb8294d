/*
 * Turns a window width and device flags into an AdaptiveLayout and supplies a default one through
 * a composition local. The width is clamped to zero or more and sorted into a WindowClass. That
 * class and the television flag then choose the navigation style.
 */
@file:JvmName("AdaptiveLayoutKt")

package com.welmevex.tv.ui.adaptive

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Used when no provider is present: a 960 dp television without touch, which resolves to EXPANDED
 * and TV_RAIL.
 */
val LocalAdaptiveLayout: ProvidableCompositionLocal<AdaptiveLayout> = compositionLocalOf {
    resolveAdaptiveLayout(maxWidth = 960.dp, isTelevision = true, hasTouchscreen = false, isTouch = false)
}

fun resolveAdaptiveLayout(
    maxWidth: Dp,
    isTelevision: Boolean,
    hasTouchscreen: Boolean,
    isTouch: Boolean
): AdaptiveLayout {
    val width = maxWidth.value.coerceAtLeast(0f)
    // Each bound is an exclusive upper limit: 599.9 dp is COMPACT, 600 dp is MEDIUM and 840 dp is
    // EXPANDED.
    val windowClass = when {
        width < 600f -> WindowClass.COMPACT
        width < 840f -> WindowClass.MEDIUM
        else -> WindowClass.EXPANDED
    }
    // The television flag is checked first, so a TV gets TV_RAIL in every window class.
    val navigation = when {
        isTelevision -> NavigationStyle.TV_RAIL
        windowClass == WindowClass.COMPACT -> NavigationStyle.BOTTOM_BAR
        windowClass == WindowClass.MEDIUM -> NavigationStyle.TOUCH_RAIL
        else -> NavigationStyle.EXPANDED_RAIL
    }
    // touchInput is true when either touch flag is true.
    return AdaptiveLayout(
        windowClass = windowClass,
        isTv = isTelevision,
        touchInput = hasTouchscreen || isTouch,
        widthDp = width,
        navigationStyle = navigation
    )
}
