/*
 * Names six failure categories for entitlement access, with no attached data.
 */
package com.welmevex.tv.subscription

enum class EntitlementAccessFailure {
  NETWORK,
  SERVICE_UNAVAILABLE,
  INCOMPATIBLE_SERVER,
  FORBIDDEN,
  SESSION,
  UNKNOWN,
}
