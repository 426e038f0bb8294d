/*
 * Performs the same reset as ResetToCatalogAction, but first records a focus trace entry for a
 * move from settings to catalog.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.MutableIntState

import com.welmevex.tv.ui.focus.FocusTrace

import kotlin.collections.listOf

internal class ReturnToCatalogAction(
    private val navigationState: NavigationRuntimeState,
    private val catalogReturnTokenDelegate: MutableIntState,
    private val favoritesReturnTokenDelegate: MutableIntState,
    private val historyReturnTokenDelegate: MutableIntState,
    private val searchReturnTokenDelegate: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        FocusTrace.navigation(previous = "settings", target = "catalog")
        // Whatever the stack held before, it becomes a single catalog entry; requestReturnRestore
        // then receives all four return tokens, with Screen.Catalog as the target.
        navigationState.stack = listOf(Screen.Catalog)
        requestReturnRestore(
            catalogReturnTokenDelegate,
            favoritesReturnTokenDelegate,
            historyReturnTokenDelegate,
            searchReturnTokenDelegate,
            Screen.Catalog,
        )
    }
}
