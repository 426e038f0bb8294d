/*
 * Seeks straight to a tapped point by mapping the tap's horizontal share of the input area to a
 * position within the duration.
 */
package com.welmevex.tv.ui.player.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.welmevex.tv.ui.player.touchSeekPositionForFraction

internal class TouchSeekTap(
    private val durationMs: Long,
    private val scope: PointerInputScope,
    private val onInteraction: () -> Unit,
    private val onSeekTo: (Long) -> Unit,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Tap position as a fraction of the input area width.
        val position =
                    touchSeekPositionForFraction(
                        durationMs = durationMs,
                        fraction = offset.x / scope.size.width.toFloat(),
                    )
        // When the position is null, there is no seek and no interaction is reported.
        if (position != null) {
            onInteraction()
            onSeekTo(position)
        }
    }
}
