/*
 * Ends a touch-seek drag. It takes a seek target from the shared preview, clears the preview both
 * in the reference and for the listener, and then seeks if there is a target.
 */
package com.welmevex.tv.ui.player.components

import androidx.compose.runtime.State
import com.welmevex.tv.ui.player.TouchSeekPreview
import com.welmevex.tv.ui.player.finishTouchSeekPreview
import kotlin.jvm.internal.Ref

internal class TouchSeekDragEnd(
    private val activePreview: Ref.ObjectRef<TouchSeekPreview?>,
    private val onSeekTo: (Long) -> Unit,
    private val latestPreviewChange: State<(TouchSeekPreview?) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // Read before the next line drops the preview.
        val target = finishTouchSeekPreview(activePreview.element)
        activePreview.element = null
        latestPreviewChange.value(null)
        // A null target ends the drag without any seek.
        target?.let(onSeekTo)
    }
}
