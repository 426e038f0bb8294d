/*
 * No-argument function that forwards each call to the entitlement owner's retry and does nothing
 * else.
 */
package com.welmevex.tv.ui

import com.welmevex.tv.subscription.EntitlementAccessOwner

internal class EntitlementRetryAction(
    private val owner: EntitlementAccessOwner,
) : () -> Unit {
    override fun invoke() {
        owner.retry()
    }
}
