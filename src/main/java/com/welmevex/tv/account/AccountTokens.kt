/*
 * Holds the access and refresh token pair together with a device identifier.
 */
package com.welmevex.tv.account

data class AccountTokens(
    val accessToken: String,
    val refreshToken: String,
    val deviceId: String,
)
