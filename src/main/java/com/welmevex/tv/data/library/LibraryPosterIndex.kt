/*
 * Maps content links to poster URLs in an insertion-ordered map. The map is loaded from shared
 * preferences once at construction and written back as one JSON object after any change.
 * posterKeysFor expands each link into path and article-id keys, so a poster saved under one form
 * of a link can be found through another. All access to the map goes through lock, and without a
 * Context the index lives only in memory.
 */
package com.welmevex.tv.data.library

import android.content.Context
import android.content.SharedPreferences
import com.welmevex.tv.data.util.UrlUtils
import org.json.JSONObject

/**
 * Small local cache that maps content keys to poster URLs, persisted in shared preferences
 * and capped at [maxEntries].
 */
class LibraryPosterIndex(
    context: Context? = null,
    private val maxEntries: Int = 1_200,
) {
    private val prefs = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val lock = Any()
    private val entries = LinkedHashMap<String, String>()

    init {
        prefs?.getString(KEY_ITEMS, null)?.let { raw ->
            runCatching {
                val json = JSONObject(raw)
                json.keys().forEach { key ->
                    val poster = json.optString(key)
                    // runCatching swallows malformed JSON, which leaves the index empty or partly
                    // loaded.
                    if (key.isNotBlank() && poster.isNotBlank()) entries[key] = poster
                }
            }
        }
    }

    fun remember(idOrPageUrl: String, posterUrl: String): Boolean =
        rememberAll(listOf(idOrPageUrl to posterUrl))

    fun rememberAll(items: Iterable<Pair<String, String>>): Boolean {
        var changed = false
        synchronized(lock) {
            for ((target, posterUrl) in items) {
                val poster = posterUrl
                if (poster.isBlank()) continue
                for (key in posterKeysFor(target)) {
                    // put returns the previous value, so storing an identical poster again is not
                    // a change and triggers no write.
                    if (entries.put(key, poster) != poster) changed = true
                }
            }
            while (entries.size > maxEntries) {
                // Eviction follows insertion order, and re-putting an existing key keeps its old
                // position.
                entries.remove(entries.keys.first())
            }
            if (changed) persistLocked()
        }
        return changed
    }

    fun lookup(vararg candidates: String): String {
        // Keys are tried in candidate order and then in key order. The first non-blank poster
        // wins, and "" means nothing matched.
        val keys = candidates.flatMap(::posterKeysFor)
        if (keys.isEmpty()) return ""
        synchronized(lock) {
            keys.forEach { key ->
                val poster = entries[key]
                if (!poster.isNullOrBlank()) return poster
            }
        }
        return ""
    }

    private fun persistLocked() {
        val json = JSONObject()
        entries.forEach { (key, poster) -> json.put(key, poster) }
        prefs?.edit()?.putString(KEY_ITEMS, json.toString())?.apply()
    }

    private companion object {
        const val PREFS_NAME = "welmevex_library_posters"
        const val KEY_ITEMS = "items"
    }
}

// Index keys for a content link: "p:" keys by path, "i:" keys by numeric article id.
fun posterKeysFor(raw: String): List<String> {
    if (raw.isBlank()) return emptyList()
    val path = UrlUtils.contentKey(raw).substringBefore('#').substringBefore('?').trim()
    if (path.isBlank()) return emptyList()
    return buildList {
        if (path.startsWith("/")) add("p:$path")
        val numericPathId = numericArticlePath.find(path)?.groupValues?.get(1)
        val articleId = numericPathId ?: path.takeIf { numericIdOnly.matches(it) }
        if (articleId != null) add("i:$articleId")
        // A path without a leading slash gets a "p:" key only when no article id was found.
        if (articleId == null && !path.startsWith("/")) {
            add("p:$path")
        }
    }.distinct()
}

private val numericIdOnly = Regex("""^[1-9][0-9]{0,17}$""")
