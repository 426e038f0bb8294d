/*
 * Builds a callback that hides the conflict reset prompt by clearing its shared flag.
 */
package com.welmevex.tv.ui.settings

import androidx.compose.runtime.MutableState

private fun ConflictResetDismissAction(showConflictResetPrompt: MutableState<Boolean>): () -> Unit = {
    showConflictResetPrompt.value = false
}
