@file:JvmName("AdaptiveLayoutKt")

package com.welmevex.tv.ui.adaptive

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Fallback when nothing is provided: a 960 dp TV window, which resolves to EXPANDED with TV_RAIL.
 */
val LocalAdaptiveLayout: ProvidableCompositionLocal<AdaptiveLayout> = compositionLocalOf {
    resolveAdaptiveLayout(widthDp = 960f, isTelevision = true, hasTouchscreen = false, isTouchInput = false)
}

fun resolveAdaptiveLayout(
    widthDp: Float,
    isTelevision: Boolean,
    hasTouchscreen: Boolean,
    isTouchInput: Boolean
): AdaptiveLayout {
    // Negative widths clamp to 0 and fall into COMPACT. Example: 700 dp is MEDIUM, 840 dp is
    // EXPANDED.
    val width = widthDp.coerceAtLeast(0f)
    val windowClass = when {
        width < 600f -> WindowClass.COMPACT
        width < 840f -> WindowClass.MEDIUM
        else -> WindowClass.EXPANDED
    }
    // Television wins over width, so a TV always gets TV_RAIL.
    val navigation = when {
        isTelevision -> NavigationStyle.TV_RAIL
        windowClass == WindowClass.COMPACT -> NavigationStyle.BOTTOM_BAR
        windowClass == WindowClass.MEDIUM -> NavigationStyle.TOUCH_RAIL
        else -> NavigationStyle.EXPANDED_RAIL
    }
    return AdaptiveLayout(
        windowClass = windowClass,
        isTv = isTelevision,
        touchInput = hasTouchscreen || isTouchInput,
        widthDp = width,
        navigationStyle = navigation
    )
}
