/*
 * Adapts AccountLibraryCoordinator to EpisodeWatchStore, mapping selection and completion calls
 * onto the coordinator's selection and watched-flag methods.
 */
package com.welmevex.tv.data.library.sync

import com.welmevex.tv.data.library.EpisodeId
import com.welmevex.tv.data.library.EpisodeWatchStore

internal class SyncedEpisodeWatchStore(
    private val library: AccountLibraryCoordinator,
) : EpisodeWatchStore {
    override fun lastSelected(movieId: String): EpisodeId? = library.lastSelection(movieId)

    override fun markSelected(movieId: String, id: EpisodeId) {
        library.selectEpisode(movieId, id)
    }

    override fun completed(movieId: String): Set<EpisodeId> = library.completedEpisodes(movieId)

    override fun markCompleted(movieId: String, id: EpisodeId) {
        // Completing an episode sets its watched flag first and then also makes it the selection,
        // as markSelected would.
        library.setWatched(movieId, id, true)
        library.selectEpisode(movieId, id)
    }

    /**
     * Extra to the interface: clears the watched flag only and leaves the selection as it is.
     */
    fun unmarkCompleted(movieId: String, id: EpisodeId) {
        library.setWatched(movieId, id, false)
    }
}
