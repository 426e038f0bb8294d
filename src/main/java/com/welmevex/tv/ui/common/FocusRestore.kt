package com.welmevex.tv.ui.common

import androidx.compose.runtime.withFrameNanos
import kotlin.ranges.coerceIn

private const val MAX_LAYOUT_FRAMES = 30

/**
 * Resolves which index should receive focus on restore.
 * Prefers an exact movie id match, otherwise clamps the fallback index
 * into the list bounds.
 */
fun resolveRestoreIndex(
    ids: List<String>,
    movieId: String?,
    fallbackIndex: Int,
): Int? {
    // An empty list has no index to focus, so null is returned.
    if (ids.isEmpty()) return null
    movieId?.let { id ->
        val matchedIndex = ids.indexOf(id)
        if (matchedIndex >= 0) return matchedIndex
    }
    // Out-of-range fallbacks are clamped: with 3 ids, 7 becomes 2 and -1 becomes 0.
    return fallbackIndex.coerceIn(0, ids.lastIndex)
}

/**
 * Waits up to [MAX_LAYOUT_FRAMES] frames for `index` to appear in the reported
 * visible item indices; returns whether it is visible.
 */
suspend fun awaitVisibleIndex(
    index: Int,
    visibleIndices: () -> List<Int>,
): Boolean {
    // Checks before each frame wait, plus once after the last, so there are up to 31 checks.
    repeat(MAX_LAYOUT_FRAMES) {
        if (index in visibleIndices()) return true
        withFrameNanos { }
    }
    return index in visibleIndices()
}
