/*
 * Suspending block with a CoroutineScope receiver that scrolls the shelf section into view, but
 * only when the section-focus flag is true. The flag is read when the block runs, not when the
 * block is built.
 */
package com.welmevex.tv.ui.catalog

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

private class SectionScrollIntoView(
    private val sectionBringIntoViewRequester: BringIntoViewRequester,
    private val sectionHasFocus: MutableState<Boolean>
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (sectionHasFocus.value) {
            sectionBringIntoViewRequester.bringIntoView()
        }
    }
}
