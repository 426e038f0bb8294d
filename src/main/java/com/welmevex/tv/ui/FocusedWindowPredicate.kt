/*
 * Suspending predicate that returns the focus flag unchanged, so first() waits for true.
 */
package com.welmevex.tv.ui

class FocusedWindowPredicate : suspend (Boolean) -> Boolean {
    override suspend fun invoke(focused: Boolean): Boolean = focused
}
