/*
 * Pure helpers for a touch seek drag. A preview starts at the clamped position, horizontal drags
 * move its target by a share of the duration, and finishing yields the target to seek to.
 */
package com.welmevex.tv.ui.player

internal fun beginTouchSeekPreview(
    currentPositionMs: Long,
    durationMs: Long,
    wasPlaying: Boolean
): TouchSeekPreview? {
    // A non-positive duration means no preview can start.
    if (durationMs <= 0L) return null
    val clamped = currentPositionMs.coerceIn(0L, durationMs)
    return TouchSeekPreview(
        startPositionMs = clamped,
        targetPositionMs = clamped,
        durationMs = durationMs,
        wasPlaying = wasPlaying
    )
}

internal fun touchSeekPositionForFraction(durationMs: Long, fraction: Float): Long? {
    if (durationMs <= 0L || !fraction.isFinite()) return null
    return (durationMs.toDouble() * fraction.coerceIn(0f, 1f)).toLong()
        .coerceIn(0L, durationMs)
}

internal fun updateTouchSeekPreview(
    preview: TouchSeekPreview,
    deltaX: Float,
    widthPx: Float
): TouchSeekPreview {
    if (!deltaX.isFinite() || !widthPx.isFinite() || widthPx <= 0f) return preview
    // The drag is measured from the start, not from the previous move: on a 1000 px wide view, 250
    // px to the right on a 60000 ms item adds 15000 ms.
    val deltaPosition = (preview.durationMs.toDouble() * (deltaX / widthPx)).toLong()
    return preview.copy(
        targetPositionMs = (preview.startPositionMs + deltaPosition)
            .coerceIn(0L, preview.durationMs)
    )
}

internal fun displayedTouchSeekPosition(
    preview: TouchSeekPreview?,
    polledPositionMs: Long
): Long = preview?.targetPositionMs ?: polledPositionMs.coerceAtLeast(0L)

internal fun finishTouchSeekPreview(preview: TouchSeekPreview?): Long? =
    preview?.targetPositionMs

internal fun cancelTouchSeekPreview(preview: TouchSeekPreview?): Long? = null
