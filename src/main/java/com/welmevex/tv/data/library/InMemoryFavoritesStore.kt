/*
 * Holds favorites in a MutableStateFlow, so observers of favorites see each new list, and every
 * change swaps in a new list instead of mutating the old one. contains and remove compare the
 * stored ids with favoriteKey(id).
 */
package com.welmevex.tv.data.library

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class InMemoryFavoritesStore(
    private val maxItems: Int = 50,
) : FavoritesStore {
    private val _favorites = MutableStateFlow<List<MediaRef>>(emptyList())
    override val favorites: StateFlow<List<MediaRef>> = _favorites.asStateFlow()

    override fun list(): List<MediaRef> = _favorites.value

    override fun contains(id: String): Boolean {
        val key = favoriteKey(id)
        return _favorites.value.any { it.id == key }
    }

    override fun add(ref: MediaRef) {
        // The new ref goes first, so after distinctFavorites and take(maxItems) the oldest
        // favorites fall off the end.
        val next = distinctFavorites(listOf(ref) + _favorites.value).take(maxItems)
        _favorites.value = next
    }

    override fun remove(id: String) {
        val key = favoriteKey(id)
        _favorites.value = _favorites.value.filterNot { it.id == key }
    }

    /**
     * Returns the new state: false after a removal, true after an add.
     */
    override fun toggle(ref: MediaRef): Boolean {
        val key = normalizeFavoriteRef(ref).id
        return if (contains(key)) {
            remove(key)
            false
        } else {
            add(ref)
            true
        }
    }
}
