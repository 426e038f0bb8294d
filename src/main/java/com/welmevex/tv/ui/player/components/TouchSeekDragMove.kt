/*
 * Handles each drag movement during touch seeking. It consumes the pointer change, adds its
 * horizontal amount to a running total, and rebuilds the shared preview from that total and the
 * track width. The rebuilt preview is then passed to the latest listener. If no preview is active,
 * moves are still consumed and added up, but nothing else is updated.
 */
package com.welmevex.tv.ui.player.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import com.welmevex.tv.ui.player.TouchSeekPreview
import com.welmevex.tv.ui.player.updateTouchSeekPreview
import kotlin.jvm.internal.Ref

internal class TouchSeekDragMove(
    private val activePreview: Ref.ObjectRef<TouchSeekPreview?>,
    private val dragDeltaX: MutableFloatState,
    private val trackWidthPx: MutableFloatState,
    private val latestPreviewChange: State<(TouchSeekPreview?) -> Unit>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        dragAmount: Offset,
    ) {
                change.consume()
                // This is the total since the drag started, not the last step. For example, moves
                // of 12 and -5 px give 7.
                dragDeltaX.floatValue = dragDeltaX.floatValue + dragAmount.x
                // The stored preview is replaced, so later moves build on the updated value.
                activePreview.element?.let { currentPreview ->
                    activePreview.element =
                        updateTouchSeekPreview(
                            preview = currentPreview,
                            deltaX = dragDeltaX.floatValue,
                            widthPx = trackWidthPx.floatValue,
                        )
                    latestPreviewChange.value(activePreview.element)
                }
    }
}
