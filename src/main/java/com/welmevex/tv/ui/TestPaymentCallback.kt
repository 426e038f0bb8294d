package com.welmevex.tv.ui

import com.welmevex.tv.subscription.EntitlementAccessOwner

/**
 * Runs after a confirmed test payment: the entitlement owner asks the server again, so access
 * follows what the server grants (the test order itself grants nothing).
 */
internal class TestPaymentCallback(
    private val owner: EntitlementAccessOwner,
) : () -> Unit {
    override fun invoke() {
        owner.refresh()
    }
}
