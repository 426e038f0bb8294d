/*
 * Keeps session cookies in process memory only, copying the list on every save and load so callers
 * never hold the stored list.
 */
package com.welmevex.tv.data.session

import okhttp3.Cookie

class InMemorySessionStore : SessionStore {
    @Volatile
    private var cookies: List<Cookie> = emptyList()

    override fun save(cookies: List<Cookie>) {
        this.cookies = ArrayList(cookies)
    }

    override fun load(): List<Cookie> = ArrayList(cookies)

    override fun clear() {
        cookies = emptyList()
    }
}
