/*
 * Stores search history as one newline-joined string under a single key; add and remove read the
 * list, rebuild it and write it back with apply.
 */
package com.welmevex.tv.data.search

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists recent search terms in a private SharedPreferences file.
 */
class SharedPrefsSearchHistoryStore(
    context: Context,
    private val maxItems: Int = 20
) : SearchHistoryStore {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun list(): List<String> {
        val raw = prefs.getString(KEY_ITEMS, null) ?: ""
        // Blank entries and surrounding spaces are discarded, at most maxItems are returned, and a
        // missing key gives an empty list.
        return raw.split(SEPARATOR)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .take(maxItems)
    }

    override fun add(query: String) {
        val q = query.trim()
        if (q.isEmpty()) return
        // Case-insensitive duplicates are dropped, so adding "Dune" to [dune, Alien] stores
        // "Dune\nAlien".
        val next = (listOf(q) + list().filterNot { it.equals(q, ignoreCase = true) })
            .take(maxItems)
        prefs.edit().putString(KEY_ITEMS, next.joinToString(SEPARATOR)).apply()
    }

    override fun remove(query: String) {
        val q = query.trim()
        val next = list().filterNot { it.equals(q, ignoreCase = true) }
        // An empty result deletes the key instead of writing an empty string.
        if (next.isEmpty()) clear() else prefs.edit()
            .putString(KEY_ITEMS, next.joinToString(SEPARATOR)).apply()
    }

    override fun clear() {
        prefs.edit().remove(KEY_ITEMS).apply()
    }

    companion object {
        private const val PREFS_NAME = "welmevex_search_history"
        private const val KEY_ITEMS = "queries"
        private const val SEPARATOR = "\n"
    }
}
