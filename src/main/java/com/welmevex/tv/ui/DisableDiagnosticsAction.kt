/*
 * Turns developer diagnostics off in the app container each time it is invoked.
 */
package com.welmevex.tv.ui

import com.welmevex.tv.AppContainer

internal class DisableDiagnosticsAction(
    private val appContainer: AppContainer,
) : () -> Unit {
    override fun invoke() = appContainer.updateDeveloperDiagnosticsEnabled(false)
}
