/*
 * Starts a touch-seek drag. It resets the running drag distance, builds a new shared preview from
 * the latest position, the fixed duration and whether playback was running, and reports that
 * preview to the current listener even when it is null. The touch offset is not used.
 */
package com.welmevex.tv.ui.player.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.welmevex.tv.ui.player.TouchSeekPreview
import com.welmevex.tv.ui.player.beginTouchSeekPreview
import kotlin.jvm.internal.Ref

internal class TouchSeekDragStart(
    private val activePreview: Ref.ObjectRef<TouchSeekPreview?>,
    private val durationMs: Long,
    private val onInteraction: () -> Unit,
    private val dragDeltaX: MutableFloatState,
    private val latestPosition: State<Long>,
    private val latestPlaying: State<Boolean>,
    private val latestPreviewChange: State<(TouchSeekPreview?) -> Unit>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
                dragDeltaX.floatValue = 0f
                activePreview.element =
                    beginTouchSeekPreview(
                        currentPositionMs = latestPosition.value,
                        durationMs = durationMs,
                        wasPlaying = latestPlaying.value,
                    )
                latestPreviewChange.value(activePreview.element)
                // Only a drag that actually produced a preview counts as an interaction.
                if (activePreview.element != null) {
                    onInteraction()
                }
    }
}
