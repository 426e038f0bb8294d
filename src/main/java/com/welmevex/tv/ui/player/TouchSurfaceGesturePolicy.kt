/*
 * Maps touch geometry on the player surface to actions. Drags are classified by dominant axis and,
 * for vertical drags, by screen half, then turned into brightness, volume or seek targets. Taps
 * become play-pause or ten-second jumps. Each helper returns a fallback for non-finite or
 * non-positive sizes.
 */
package com.welmevex.tv.ui.player

import kotlin.math.abs

internal fun windowBrightnessAfterVerticalDrag(
    startBrightness: Float,
    deltaY: Float,
    heightPx: Float
): Float {
    if (
        !startBrightness.isFinite() ||
        !deltaY.isFinite() ||
        !heightPx.isFinite() ||
        heightPx <= 0f
    ) return startBrightness.coerceIn(0f, 1f)
    // A full-height upward drag adds 1.0; for example, a start of 0.4 with -300 px on 1000 px
    // gives 0.7.
    val upwardProgress = -deltaY / heightPx
    return (startBrightness + upwardProgress).coerceIn(0f, 1f)
}

internal fun mediaVolumeAfterVerticalDrag(
    startVolume: Int,
    maxVolume: Int,
    deltaY: Float,
    heightPx: Float
): Int {
    if (
        maxVolume <= 0 ||
        !deltaY.isFinite() ||
        !heightPx.isFinite() ||
        heightPx <= 0f
    ) return startVolume.coerceIn(0, maxVolume.coerceAtLeast(0))
    val upwardProgress = -deltaY / heightPx
    // Truncation drops partial steps: -150 px on 1000 px with a maximum of 15 gives 2.25, so the
    // volume rises by 2.
    val delta = (upwardProgress * maxVolume).toInt()
    return (startVolume + delta).coerceIn(0, maxVolume)
}

internal fun classifyTouchSurfaceDrag(
    deltaX: Float,
    deltaY: Float,
    startX: Float,
    width: Float,
    touchSlopPx: Float
): TouchSurfaceGesture? {
    if (
        width <= 0f ||
        !deltaX.isFinite() ||
        !deltaY.isFinite()
    ) return null

    val horizontal = abs(deltaX)
    val vertical = abs(deltaY)
    // Below the slop on both axes, the gesture is still undecided.
    if (maxOf(horizontal, vertical) < touchSlopPx) return null
    return when {
        // One axis must exceed the other by 25 percent, so drags near the diagonal return null.
        horizontal >= vertical * 1.25f -> TouchSurfaceGesture.HORIZONTAL_SEEK
        // The left half of the width controls brightness and the right half controls volume.
        vertical >= horizontal * 1.25f ->
            if (startX < width / 2f) TouchSurfaceGesture.BRIGHTNESS else TouchSurfaceGesture.VOLUME
        else -> null
    }
}

internal fun touchSurfaceTapAction(
    isDoubleTap: Boolean,
    x: Float,
    width: Float
): TouchSurfaceTapAction? {
    if (!isDoubleTap) return TouchSurfaceTapAction.PLAY_PAUSE
    // A double tap needs an x inside the view, and the middle third yields no action.
    if (width.isFinite() && width > 0f && x.isFinite() && x in 0f..width) {
        if (x < width / 3f) return TouchSurfaceTapAction.SEEK_BACK
        if (x > width * 2f / 3f) return TouchSurfaceTapAction.SEEK_FORWARD
    }
    return null
}

internal fun touchDragSeekPosition(
    startPositionMs: Long,
    durationMs: Long,
    deltaX: Float,
    widthPx: Float
): Long? {
    if (durationMs <= 0L || widthPx <= 0f || !deltaX.isFinite() || !widthPx.isFinite()) return null
    val deltaMs = (durationMs.toDouble() * (deltaX / widthPx)).toLong()
    return (startPositionMs + deltaMs).coerceIn(0L, durationMs)
}

// A double tap seeks ten seconds forward or back.
internal fun touchDoubleTapTarget(
    currentPositionMs: Long,
    durationMs: Long,
    forward: Boolean
): Long = scrubTargetPosition(
    currentPositionMs,
    if (forward) 10_000L else -10_000L,
    durationMs
)

/**
 * Only the band from 16 to 78 percent of the height accepts gestures.
 */
internal fun isTouchSurfaceGestureZone(y: Float, height: Float): Boolean =
    height > 0f && y >= height * 0.16f && y <= height * 0.78f

internal fun restoreTouchPlayerWindow(
    snapshot: TouchPlayerWindowSnapshot
): TouchPlayerWindowSnapshot = snapshot
