/*
 * Holds favorites in a StateFlow that is seeded once from JSON in SharedPreferences at
 * construction. Each add or remove computes the next list, publishes it to the flow and then
 * writes the whole array back. Lookups compare stored ids against favoriteKey of the given id.
 * Both loading and adding pass through distinctFavorites and are cut to maxItems.
 */
package com.welmevex.tv.data.library

import android.content.Context

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class SharedPrefsFavoritesStore(
    context: Context,
    private val maxItems: Int = 50
) : FavoritesStore {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * The flow is the in-memory source for list, contains and favorites, and preferences are read
     * only here.
     */
    private val _favorites = MutableStateFlow(
        parseFavorites(prefs.getString(KEY_ITEMS, "[]") ?: "[]", maxItems)
    )
    override val favorites: StateFlow<List<MediaRef>> = _favorites.asStateFlow()

    override fun list(): List<MediaRef> = _favorites.value

    override fun contains(id: String): Boolean = _favorites.value.any { it.id == favoriteKey(id) }

    override fun add(ref: MediaRef) {
        // The new ref is placed first, then the combined list is deduplicated and trimmed. With 50
        // favorites and maxItems 50, one item is dropped.
        val next = distinctFavorites(listOf(ref) + _favorites.value).take(maxItems)
        _favorites.value = next
        write(next)
    }

    override fun remove(id: String) {
        val key = favoriteKey(id)
        val next = _favorites.value.filterNot { it.id == key }
        _favorites.value = next
        write(next)
    }

    override fun toggle(ref: MediaRef): Boolean {
        // Membership is checked with the normalized id, while add receives the original ref and
        // leaves normalization to distinctFavorites.
        val normalized = normalizeFavoriteRef(ref)
        return if (contains(normalized.id)) {
            remove(normalized.id)
            false
        } else {
            add(ref)
            true
        }
    }

    private fun write(items: List<MediaRef>) {
        prefs.edit().putString(KEY_ITEMS, items.serializeFavorites()).apply()
    }

    companion object {
        private const val PREFS_NAME = "welmevex_favorites"
        private const val KEY_ITEMS = "items"
    }
}

internal fun parseFavorites(json: String, maxItems: Int): List<MediaRef> {
    val array = JSONArray(json)
    val out = mutableListOf<MediaRef>()
    for (i in 0 until array.length()) {
        val o = array.optJSONObject(i) ?: continue
        val id = o.optString("id")
        val title = o.optString("title")
        val poster = o.optString("posterUrl")
        // A blank or missing page URL falls back to the id, as MediaRef.toMovie also does.
        val pageUrl = o.optString("pageUrl").ifBlank { id }
        out.add(
            MediaRef(
                id = id,
                title = title,
                posterUrl = poster,
                pageUrl = pageUrl,
            ),
        )
    }
    // Deduplicating and capping on load means a stored list longer than maxItems is trimmed on the
    // next write.
    return distinctFavorites(out).take(maxItems)
}

internal fun List<MediaRef>.serializeFavorites(): String {
    val array = JSONArray()
    forEach { item ->
        array.put(
            JSONObject()
                .put("id", item.id)
                .put("title", item.title)
                .put("posterUrl", item.posterUrl)
                .put("pageUrl", item.pageUrl),
        )
    }
    return array.toString()
}
