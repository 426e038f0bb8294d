package com.welmevex.tv.ui.details

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Frames to keep re-requesting focus after the details page first composes. Each try is
 * followed by a settle-wait and a focus check.
 */
internal const val PRIMARY_FOCUS_FRAMES = 15

/**
 * Only Watch and Favorite exist, so a film that cannot play always starts on Favorite.
 */
internal fun primaryFocus(canPlay: Boolean): PrimaryFocus =
    if (canPlay) PrimaryFocus.Watch else PrimaryFocus.Favorite

/**
 * Classifies one focus window. The request counts as delivered when `requestFocus` returned
 * without throwing, not when focus is known to have landed; only when neither happened is
 * another window needed.
 */
internal fun focusWindowResult(granted: Boolean, delivered: Boolean): FocusWindow =
    if (granted || delivered) FocusWindow.Settled else FocusWindow.Retry

/**
 * Requests focus once per frame for up to [frames] frames, waiting a frame after each request
 * and stopping as soon as [isFocused] reports success.
 */
internal suspend fun requestFocusWindow(
    requester: FocusRequester,
    frames: Int = PRIMARY_FOCUS_FRAMES,
    isFocused: () -> Boolean,
): FocusWindow {
    var delivered = false
    repeat(frames) {
        // Wait one frame first so the target is composed before the first request.
        withFrameNanos { }
        val attempted = try {
            // A request that throws counts as not delivered, and the loop moves on to the next
            // frame.
            requester.requestFocus()
            true
        } catch (e: Exception) {
            false
        }
        delivered = delivered || attempted
        // Wait another frame so the focus change is visible to isFocused.
        withFrameNanos { }
        if (isFocused()) {
            return focusWindowResult(granted = true, delivered = delivered)
        }
    }
    // Settled if any request went through. Retry only when every request threw, or when frames is
    // 0.
    return focusWindowResult(granted = false, delivered = delivered)
}
