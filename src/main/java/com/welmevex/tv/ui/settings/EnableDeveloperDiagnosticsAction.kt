/*
 * Builds a callback that runs the supplied enable action first, then closes the diagnostics
 * prompt; if that action throws, the flag is not cleared.
 */
package com.welmevex.tv.ui.settings

import androidx.compose.runtime.MutableState

private fun EnableDeveloperDiagnosticsAction(
    onEnableDeveloperDiagnostics: () -> Unit,
    showDeveloperDiagnosticsPrompt: MutableState<Boolean>,
): () -> Unit = {
    onEnableDeveloperDiagnostics()
    showDeveloperDiagnosticsPrompt.value = false
}
