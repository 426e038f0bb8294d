/*
 * Logs a focus-trace navigation, then replaces the navigation stack with settings alone and calls
 * requestReturnRestore with settings as target, passing all four return tokens.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.MutableIntState
import com.welmevex.tv.ui.focus.FocusTrace

private class OpenSettingsAction(
    private val navigationState: NavigationRuntimeState,
    private val catalogReturnToken: MutableIntState,
    private val favoritesReturnToken: MutableIntState,
    private val historyReturnToken: MutableIntState,
    private val searchReturnToken: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // The trace labels are fixed strings, so the log names details as the source whichever
        // screen calls this.
        FocusTrace.navigation("details", "settings")
        navigationState.stack = listOf(Screen.Settings)
        requestReturnRestore(
            catalogReturnToken = catalogReturnToken,
            favoritesReturnToken = favoritesReturnToken,
            historyReturnToken = historyReturnToken,
            searchReturnToken = searchReturnToken,
            target = Screen.Settings
        )
    }
}
