/*
 * Reads and writes one endpoint URL under a single key in the preferences file that the caller
 * names; writes are applied asynchronously.
 */
package com.welmevex.tv.account

import android.content.Context

/**
 * Keeps the account server chosen in developer diagnostics in private SharedPreferences.
 */
class SharedPrefsAccountEndpointOverrideStore(
    context: Context,
    name: String,
) : AccountEndpointOverrideStore {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Null until something has been written to this file.
     */
    override fun read(): String? = prefs.getString(KEY_ENDPOINT, null)

    override fun write(url: String) {
        prefs.edit().putString(KEY_ENDPOINT, url).apply()
    }

    companion object {
        const val KEY_ENDPOINT = "endpoint"
    }
}
