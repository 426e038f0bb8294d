/*
 * Contract for saving, reading back and clearing the session cookie list.
 */
package com.welmevex.tv.data.session

import okhttp3.Cookie

interface SessionStore {
    fun save(cookies: List<Cookie>)
    fun load(): List<Cookie>
    fun clear()
}
