/*
 * Builds a callback that closes the developer diagnostics prompt by setting its shared flag to
 * false.
 */
package com.welmevex.tv.ui.settings

import androidx.compose.runtime.MutableState

private fun DeveloperDiagnosticsDismissAction(
    showDeveloperDiagnosticsPrompt: MutableState<Boolean>,
): () -> Unit = {
    showDeveloperDiagnosticsPrompt.value = false
}
