/*
 * Persists the access and refresh token pair in a private SharedPreferences file, writing or
 * removing both keys together in one edit.
 */
package com.welmevex.tv.subscription

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesTokenStorage(
    private val prefs: SharedPreferences,
) : TokenStorage {

    override fun getAccessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    override fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH_TOKEN, null)

    /**
     * apply updates the in-memory values immediately and writes to disk asynchronously, so a read
     * right after this call sees the new tokens.
     */
    override fun saveTokens(accessToken: String, refreshToken: String) {
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .apply()
    }

    override fun clearTokens() {
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "subscription_tokens"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"

        /**
         * Every call opens the same named file, so all instances share the stored tokens.
         */
        fun create(context: Context): SharedPreferencesTokenStorage {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return SharedPreferencesTokenStorage(prefs)
        }
    }
}
