/*
 * Holds one media item's playback position, duration, update time and completion flag.
 */
package com.welmevex.tv.data.library

data class ContinueWatchingEntry(
    val media: MediaRef,
    val positionMs: Long,
    val updatedAt: Long,
    val durationMs: Long = 0L,
    val completed: Boolean = false,
)
