/*
 * Carries a device-code login challenge with its codes, verification URI, expiry and polling
 * interval.
 */
package com.welmevex.tv.account

data class LoginChallenge(
    val deviceCode: String,
    val userCode: String,
    val verificationUri: String,
    val expiresIn: Int,
    val interval: Int,
)
