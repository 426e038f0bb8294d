/*
 * Lists the navigation layouts that resolveAdaptiveLayout picks from from the device type and
 * window class.
 */
package com.welmevex.tv.ui.adaptive

enum class NavigationStyle {
    TV_RAIL,
    BOTTOM_BAR,
    TOUCH_RAIL,
    EXPANDED_RAIL
}
