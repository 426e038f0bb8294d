/*
 * Mirrors the shelf section's focus into a state flag and traces it; hasFocus is true when this
 * node or any child holds focus.
 */
package com.welmevex.tv.ui.catalog

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

import com.welmevex.tv.ui.focus.FocusTrace

private class SectionFocusChangeListener(
    private val sectionHasFocus: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        sectionHasFocus.value = focusState.hasFocus
        FocusTrace.focus("catalog.shelf", focusState.hasFocus)
    }
}
