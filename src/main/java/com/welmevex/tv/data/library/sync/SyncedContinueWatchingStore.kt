/*
 * Adapts AccountLibraryCoordinator to the ContinueWatchingStore interface, forwarding each call to
 * the matching coordinator method with its arguments unchanged.
 */
package com.welmevex.tv.data.library.sync

import com.welmevex.tv.data.library.ContinueWatchingEntry
import com.welmevex.tv.data.library.ContinueWatchingStore
import com.welmevex.tv.data.library.MediaRef

import kotlinx.coroutines.flow.StateFlow

internal class SyncedContinueWatchingStore(
    private val library: AccountLibraryCoordinator,
) : ContinueWatchingStore {
    override fun list(): List<ContinueWatchingEntry> = library.historyList()

    /**
     * Not declared by ContinueWatchingStore, so a caller must hold this concrete type to collect
     * the coordinator's historyVersion flow.
     */
    val version: StateFlow<Int>
        get() = library.historyVersion

    override fun upsert(ref: MediaRef, positionMs: Long, durationMs: Long, completed: Boolean) {
        library.upsertProgress(ref, positionMs, durationMs, completed)
    }

    override fun restoreSeriesSelection(ref: MediaRef) {
        library.restoreSelection(ref)
    }

    override fun remove(id: String) {
        library.removeProgress(id)
    }

    override fun clear() {
        library.clearHistory()
    }
}
