/*
 * Stores session cookies as a string set in private shared preferences, with each cookie
 * serialized by SessionCookieSerializer.
 */
package com.welmevex.tv.data.session

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie

class SharedPrefsSessionStore(context: Context) : SessionStore {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("welmevex_session", Context.MODE_PRIVATE)

    override fun save(cookies: List<Cookie>) {
        // toSet drops identical serialized cookies, and cookie order is not kept.
        val set = cookies.map { SessionCookieSerializer.serialize(it) }.toSet()
        prefs.edit().putStringSet(KEY_COOKIES, set).apply()
    }

    override fun load(): List<Cookie> {
        // If no set was ever saved, or it was cleared, load returns an empty list.
        val set = prefs.getStringSet(KEY_COOKIES, null) ?: return emptyList()
        return set.mapNotNull {
            try {
                SessionCookieSerializer.deserialize(it)
            } catch (e: Exception) {
                null
            }
        }
    }

    override fun clear() {
        prefs.edit().remove(KEY_COOKIES).apply()
    }

    companion object {
        private const val KEY_COOKIES = "auth_cookies"
    }
}
