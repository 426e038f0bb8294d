/*
 * Holds the resolved layout for one window; isTouch follows only isTv, not touchInput.
 */
package com.welmevex.tv.ui.adaptive

data class AdaptiveLayout(
    val windowClass: WindowClass,
    val isTv: Boolean,
    val touchInput: Boolean,
    val widthDp: Float,
    val navigationStyle: NavigationStyle
) {
    val isTouch: Boolean
        get() = !isTv
}
