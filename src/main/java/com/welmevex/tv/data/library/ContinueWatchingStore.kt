/*
 * Contract for continue-watching progress: list, upsert per media, remove by id, clear, restore
 * series selection.
 */
package com.welmevex.tv.data.library

interface ContinueWatchingStore {
    fun list(): List<ContinueWatchingEntry>
    fun upsert(ref: MediaRef, positionMs: Long, durationMs: Long = 0L, completed: Boolean = false)
    fun remove(id: String)
    fun clear()
    fun restoreSeriesSelection(ref: MediaRef)
}
