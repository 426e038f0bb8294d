/*
 * Holds one fixed, centered text composable for a button row.
 */
package com.welmevex.tv.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.tv.material3.Text

/** Centered label of the unavailable payment button on EntitlementAccessScreen. */
@Suppress("TestFunctionName")
internal object ComposableSingletonsEntitlementAccessScreenKt2 {
    /**
     * Center alignment places lines within the Text's own width, which shows when this long label
     * wraps.
     */
    val lambda2: @Composable RowScope.() -> Unit = {
        Text("Оплата появится позже · пока недоступна", textAlign = TextAlign.Center)
    }
}
