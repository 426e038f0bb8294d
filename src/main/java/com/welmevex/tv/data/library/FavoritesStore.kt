package com.welmevex.tv.data.library

import kotlinx.coroutines.flow.StateFlow

/**
 * Хранилище избранного.
 * [favorites] как [StateFlow] позволяет подписчикам реагировать на изменения.
 */
interface FavoritesStore {
    fun list(): List<MediaRef>
    val favorites: StateFlow<List<MediaRef>>

    fun contains(id: String): Boolean

    /**
     * Переключает принадлежность к избранному.
     */
    fun toggle(ref: MediaRef): Boolean

    fun add(ref: MediaRef)
    fun remove(id: String)
}
