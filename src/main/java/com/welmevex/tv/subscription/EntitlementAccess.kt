/*
 * Lists six entitlement states, and only ACTIVE lets EntitlementAccessDecision allow protected
 * access.
 */
package com.welmevex.tv.subscription

enum class EntitlementAccess {
  ACTIVE,
  SCHEDULED,
  EXPIRED,
  REVOKED,
  NONE,
  RECHECK_REQUIRED,
}
