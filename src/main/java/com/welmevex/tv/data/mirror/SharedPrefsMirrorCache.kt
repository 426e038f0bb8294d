package com.welmevex.tv.data.mirror

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the last-working 4k-film.lol mirror domain in SharedPreferences.
 *
 * **How**: `get()` / `put(domain)` — synchronous reads suitable
 * for network-dispatcher callers ([MirrorCache] contract).
 */
class SharedPrefsMirrorCache(context: Context) : MirrorCache {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * This is null until the first put, and then MirrorRepository skips the cached step.
     */
    override fun get(): String? = prefs.getString(KEY_MIRROR, null)

    override fun put(domain: String) {
        // apply() writes to disk asynchronously, but a following get() already sees the new value.
        prefs.edit().putString(KEY_MIRROR, domain).apply()
    }

    companion object {
        private const val PREFS_NAME = "welmevex_mirror"
        private const val KEY_MIRROR = "last_working_mirror"
    }
}
