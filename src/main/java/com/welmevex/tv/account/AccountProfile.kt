/*
 * Holds an account id together with its display name.
 */
package com.welmevex.tv.account

data class AccountProfile(val id: String, val displayName: String)
