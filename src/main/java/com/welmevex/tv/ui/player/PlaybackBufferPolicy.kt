/*
 * Picks playback buffer limits from two device traits, using smaller buffers on low-memory
 * televisions.
 */
package com.welmevex.tv.ui.player

internal data class PlaybackBufferPolicy(
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val targetBufferBytes: Int? = null,
    val prioritizeTimeOverSize: Boolean = false
)

internal fun choosePlaybackBufferPolicy(
    isTelevision: Boolean,
    isLowRam: Boolean
): PlaybackBufferPolicy {
    /**
     * Both flags must hold. For example, a low-RAM TV buffers 5 to 15 seconds with a 16 MiB byte
     * target, while others buffer 15 to 50 seconds.
     */
    return if (isTelevision && isLowRam) {
        PlaybackBufferPolicy(
            minBufferMs = 5_000,
            maxBufferMs = 15_000,
            targetBufferBytes = 16 * 1024 * 1024,
            prioritizeTimeOverSize = false
        )
    } else {
        PlaybackBufferPolicy(
            minBufferMs = 15_000,
            maxBufferMs = 50_000
        )
    }
}
