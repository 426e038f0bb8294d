/*
 * Window brightness and status and navigation bar visibility, held as one value.
 */
package com.welmevex.tv.ui.player

internal data class TouchPlayerWindowSnapshot(
    val screenBrightness: Float,
    val statusBarVisible: Boolean,
    val navigationBarVisible: Boolean
)
