/*
 * Behaves exactly like EntitlementRetryAction: each call goes straight to the owner's retry with
 * no other step.
 */
package com.welmevex.tv.ui

import com.welmevex.tv.subscription.EntitlementAccessOwner

internal class EntitlementRetryAlternateAction(
    private val owner: EntitlementAccessOwner,
) : () -> Unit {
    override fun invoke() {
        owner.retry()
    }
}
