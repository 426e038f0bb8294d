/*
 * Supplies a new default NavigationRuntimeState on each call, for use as lazy initial state.
 */
package com.welmevex.tv.ui

internal object InitialNavigationState : () -> NavigationRuntimeState {
    override fun invoke(): NavigationRuntimeState = NavigationRuntimeState()
}
