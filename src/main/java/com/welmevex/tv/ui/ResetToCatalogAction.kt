/*
 * Discards every screen on the navigation stack and leaves the catalog as its only entry. It then
 * calls requestReturnRestore with all four per-screen return tokens and Screen.Catalog as the
 * target, so the catalog's return position can be restored.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.MutableIntState

import kotlin.collections.listOf

internal class ResetToCatalogAction(
    private val navigationState: NavigationRuntimeState,
    private val catalogReturnTokenDelegate: MutableIntState,
    private val favoritesReturnTokenDelegate: MutableIntState,
    private val historyReturnTokenDelegate: MutableIntState,
    private val searchReturnTokenDelegate: MutableIntState,
) : () -> Unit {
    override fun invoke() {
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
