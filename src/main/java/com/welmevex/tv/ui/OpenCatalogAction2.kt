/*
 * Resets navigation so the catalog is the only screen, then calls requestReturnRestore with the
 * catalog as target and the four return tokens.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.MutableIntState

private class OpenCatalogAction2(
    private val navigationState: NavigationRuntimeState,
    private val catalogReturnToken: MutableIntState,
    private val favoritesReturnToken: MutableIntState,
    private val historyReturnToken: MutableIntState,
    private val searchReturnToken: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Replacing the whole stack drops every screen that was open and leaves a one-entry stack.
        navigationState.stack = listOf(Screen.Catalog)
        requestReturnRestore(
            catalogReturnToken = catalogReturnToken,
            favoritesReturnToken = favoritesReturnToken,
            historyReturnToken = historyReturnToken,
            searchReturnToken = searchReturnToken,
            target = Screen.Catalog
        )
    }
}
