/*
 * Tracks, per episodeSeriesKey of the movie id, the last selected episode and the set of completed
 * episodes in plain maps. Marking an episode completed also makes it the last selected, and
 * completed returns a copy.
 */
package com.welmevex.tv.data.library

class InMemoryEpisodeWatchStore : EpisodeWatchStore {
    private val last = mutableMapOf<String, EpisodeId>()
    private val done = mutableMapOf<String, MutableSet<EpisodeId>>()
    override fun lastSelected(movieId: String) = last[episodeSeriesKey(movieId)]
    override fun markSelected(movieId: String, id: EpisodeId) { last[episodeSeriesKey(movieId)] = id }
    override fun completed(movieId: String) = done[episodeSeriesKey(movieId)]?.toSet() ?: emptySet()
    override fun markCompleted(movieId: String, id: EpisodeId) {
        done.getOrPut(episodeSeriesKey(movieId)) { mutableSetOf() }.add(id)
        markSelected(movieId, id)
    }
}
