/*
 * Carries an access state, server time and optional trial seconds.
 */
package com.welmevex.tv.subscription

data class EntitlementAccessDecision(
  val access: EntitlementAccess,
  val serverTime: Long,
  val trialRemainingSeconds: Long?,
) {
  /**
   * False for every non-ACTIVE state.
   */
  val protectedAccessAllowed: Boolean
    get() = access == EntitlementAccess.ACTIVE
}
