/*
 * Holds one fixed-text composable for a button row.
 */
package com.welmevex.tv.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

/** Label of the account button on EntitlementAccessScreen. */
@Suppress("TestFunctionName")
internal object ComposableSingletonsEntitlementAccessScreenKt1 {
    /**
     * Built once when the object initializes, so every reader shares this instance.
     */
    val lambda1: @Composable RowScope.() -> Unit = {
        Text("Аккаунт")
    }
}
