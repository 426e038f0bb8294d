/*
 * Handles a cancelled touch-seek drag. It clears the shared preview, tells the current listener
 * there is no preview, and zeroes the drag distance, all without seeking.
 */
package com.welmevex.tv.ui.player.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import com.welmevex.tv.ui.player.TouchSeekPreview
import kotlin.jvm.internal.Ref

internal class TouchSeekDragCancel(
    private val activePreview: Ref.ObjectRef<TouchSeekPreview?>,
    private val latestPreviewChange: State<(TouchSeekPreview?) -> Unit>,
    private val dragDeltaX: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        activePreview.element = null
        latestPreviewChange.value(null)
        // Resetting here leaves no stale offset behind once the drag is cancelled.
        dragDeltaX.floatValue = 0f
    }
}
