/*
 * Exposes the account library's favorites as a FavoritesStore by forwarding reads, adds and
 * removals to AccountLibraryCoordinator. Membership is checked here by comparing normalized keys,
 * and toggle builds on contains.
 */
package com.welmevex.tv.data.library.sync

import com.welmevex.tv.data.library.FavoritesStore
import com.welmevex.tv.data.library.MediaRef
import com.welmevex.tv.data.library.favoriteKey
import kotlinx.coroutines.flow.StateFlow

class SyncedFavoritesStore(
    private val library: AccountLibraryCoordinator
) : FavoritesStore {
    override val favorites: StateFlow<List<MediaRef>>
        get() = library.favorites

    override fun list(): List<MediaRef> = library.favoriteList()

    override fun contains(id: String): Boolean {
        val key = favoriteKey(id)
        // Matches when the key equals either an entry's id or its pageUrl, so an id given as a
        // page URL still counts.
        return list().any { favoriteKey(it.id) == key || favoriteKey(it.pageUrl) == key }
    }

    override fun add(ref: MediaRef) {
        library.addFavorite(ref)
    }

    override fun remove(id: String) {
        library.removeFavorite(id)
    }

    override fun toggle(ref: MediaRef): Boolean {
        // Returns the new state: false after removing, true after adding.
        return if (contains(ref.id)) {
            remove(ref.id)
            false
        } else {
            add(ref)
            true
        }
    }
}
