/*
 * Holds the access and refresh tokens; hasTokens looks only for a non-blank access token.
 */
package com.welmevex.tv.subscription

interface TokenStorage {
    fun getAccessToken(): String?
    fun getRefreshToken(): String?
    fun saveTokens(accessToken: String, refreshToken: String)
    fun clearTokens()
    fun hasTokens(): Boolean = !getAccessToken().isNullOrBlank()
}
