package com.welmevex.tv.account

/**
 * One device signed in to the account, as /v1/me/devices lists it.
 */
data class AccountDevice(val id: String, val name: String)
