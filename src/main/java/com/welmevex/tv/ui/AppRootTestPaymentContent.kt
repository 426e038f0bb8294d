/*
 * Renders the test payment action for the reported account repository and wires its callback to
 * the entitlement access owner.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.Composable
import com.welmevex.tv.account.AccountRepository
import com.welmevex.tv.subscription.EntitlementAccessOwner
import com.welmevex.tv.subscription.TestPaymentAction

internal class AppRootTestPaymentContent(
    private val reportedAccountRepository: AccountRepository,
    private val entitlementAccessOwner: EntitlementAccessOwner,
) {
    @Composable
    operator fun invoke() {
        // Each call of invoke, and so each recomposition, builds a new TestPaymentCallback around
        // the same owner.
        TestPaymentAction(
            reportedAccountRepository,
            TestPaymentCallback(entitlementAccessOwner),
        )
    }
}
