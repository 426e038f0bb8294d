/*
 * Gathers two row-scoped button contents behind one public object, and each field just forwards
 * the instance held by an internal object.
 */
package com.welmevex.tv.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Stable button contents of EntitlementAccessScreen. */
object ComposableSingletonsEntitlementAccessScreenKt {
    val lambda1: @Composable RowScope.() -> Unit = ComposableSingletonsEntitlementAccessScreenKt1.lambda1

    val lambda2: @Composable RowScope.() -> Unit = ComposableSingletonsEntitlementAccessScreenKt2.lambda2
}
