package com.welmevex.tv.data.library

import android.content.Context

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SharedPrefsFavoritesStore(
    context: Context,
    private val maxItems: Int = 50
) : FavoritesStore {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Prefs are read only once, here; later reads come from the flow.
     */
    private val _favorites = MutableStateFlow(
        parseFavorites(prefs.getString(KEY_ITEMS, "[]") ?: "[]", maxItems)
    )
    override val favorites: StateFlow<List<MediaRef>> = _favorites.asStateFlow()

    override fun list(): List<MediaRef> = _favorites.value

    override fun contains(id: String): Boolean = _favorites.value.any { it.id == favoriteKey(id) }

    override fun add(ref: MediaRef) {
        // The new ref goes first, so take(maxItems) drops entries from the end.
        val next = distinctFavorites(listOf(ref) + _favorites.value).take(maxItems)
        // The flow updates before the asynchronous apply() write, so observers do not wait on
        // disk.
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
        // Membership is checked on the normalized id, but add still receives the original ref.
        val normalized = ref.normalizeFavoriteRef()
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
