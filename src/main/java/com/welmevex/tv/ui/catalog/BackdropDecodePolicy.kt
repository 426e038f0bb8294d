/*
 * Computes the backdrop decode size, capping it at 1920x1080, or 960x540 on low-RAM TVs. Returns
 * null when either side is zero or negative.
 */
package com.welmevex.tv.ui.catalog

fun backdropDecodeSize(
    width: Int,
    height: Int,
    lowRamTv: Boolean
): Pair<Int, Int>? {
    if (width <= 0 || height <= 0) return null
    // Each side is capped separately, so 2560x720 with lowRamTv gives 960x540.
    val clampedWidth = width.coerceAtMost(if (lowRamTv) 960 else 1920)
    val clampedHeight = height.coerceAtMost(if (lowRamTv) 540 else 1080)
    return clampedWidth to clampedHeight
}
