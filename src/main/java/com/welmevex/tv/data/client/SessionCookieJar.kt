package com.welmevex.tv.data.client

import com.welmevex.tv.data.session.SessionStore
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** With a [store], the jar starts from the saved session and saves it again after each response. */
class SessionCookieJar(private val store: SessionStore? = null) : CookieJar {
    // Keyed by cookie domain, then cookie name - thread-safe
    private val cookieStore = ConcurrentHashMap<String, MutableMap<String, Cookie>>()

    init {
        store?.let { restore(it.load()) }
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        for (cookie in cookies) {
            // Stored under the domain without its leading dot, lowercased, so restore() and saving
            // share keys.
            val key = cookie.domain.removePrefix(".").lowercase()
            if (key.isEmpty()) continue
            // A later cookie with the same name replaces the earlier one for that domain.
            cookieStore.computeIfAbsent(key) { ConcurrentHashMap() }[cookie.name] = cookie
        }
        if (cookies.isNotEmpty()) store?.save(snapshot())
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // Cookies stored under this host or a parent domain are considered; unknown hosts get an
        // empty list.
        val now = System.currentTimeMillis()
        val result = mutableListOf<Cookie>()
        for ((domain, entry) in cookieStore) {
            if (url.host != domain && !url.host.endsWith(".$domain")) continue
            val iterator = entry.entries.iterator()
            while (iterator.hasNext()) {
                val cookie = iterator.next().value
                // Expired cookies are dropped from the store here, on load, rather than when they
                // expire.
                if (cookie.expiresAt < now) {
                    iterator.remove()
                    continue
                }
                if (cookie.matches(url)) {
                    result.add(cookie)
                }
            }
        }
        return result
    }

    fun clear() {
        cookieStore.clear()
        store?.clear()
    }

    /**
     * Returns a snapshot of all cookies currently stored across all hosts that
     * are still within their expiration window.
     *
     * The returned list is detached from the live store - mutations to [cookieStore]
     * after this call will not be reflected in it.
     */
    fun snapshot(): List<Cookie> {
        val now = System.currentTimeMillis()
        val out = mutableListOf<Cookie>()
        for (hostCookies in cookieStore.values) {
            for (cookie in hostCookies.values) {
                // Expired entries are skipped but left in the store.
                if (cookie.expiresAt >= now) out.add(cookie)
            }
        }
        return out
    }

    /**
     * Restores previously-persisted cookies into the in-memory store.
     */
    fun restore(cookies: List<Cookie>) {
        for (cookie in cookies) {
            // Uses the same key rule as saveFromResponse() so restored cookies are found on load.
            val key = cookie.domain.removePrefix(".").lowercase()
            if (key.isEmpty()) continue
            cookieStore.computeIfAbsent(key) { ConcurrentHashMap() }[cookie.name] = cookie
        }
    }
}
