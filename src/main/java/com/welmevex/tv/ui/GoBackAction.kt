/*
 * Wraps the shared goBack routine as a no-argument callback, binding the navigation state and the
 * four return-token states it needs.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.MutableIntState

private class GoBackAction(
    private val navigationState: NavigationRuntimeState,
    private val catalogReturnToken: MutableIntState,
    private val favoritesReturnToken: MutableIntState,
    private val historyReturnToken: MutableIntState,
    private val searchReturnToken: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Named arguments keep the four token states, all of the same type, from being swapped by
        // position.
        goBack(
            navigationState = navigationState,
            catalogReturnToken = catalogReturnToken,
            favoritesReturnToken = favoritesReturnToken,
            historyReturnToken = historyReturnToken,
            searchReturnToken = searchReturnToken
        )
    }
}
