/*
 * Declares code activation and status checks, and allows playback only when the status is Active.
 */
package com.welmevex.tv.subscription

interface SubscriptionGate {
    suspend fun activateCode(code: String, hwid: String): Result<Unit>

    fun checkStatus(): SubscriptionStatus

    fun isVideoPlaybackAllowed(): Boolean {
        return checkStatus() is SubscriptionStatus.Active
    }
}
