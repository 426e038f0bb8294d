/*
 * Three subscription outcomes, where Expired carries a message that defaults to Russian text.
 */
package com.welmevex.tv.subscription

sealed interface SubscriptionStatus {
    data object Active : SubscriptionStatus
    data object NotSubscribed : SubscriptionStatus
    data class Expired(val message: String = "Срок действия подписки истёк") : SubscriptionStatus
}
