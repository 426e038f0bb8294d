package com.welmevex.tv.data.library

/**
 * Учёт просмотренных серий и последней выбранной серии сериала.
 */
interface EpisodeWatchStore {
    fun completed(movieId: String): Set<EpisodeId>
    fun markCompleted(movieId: String, id: EpisodeId)
    fun lastSelected(movieId: String): EpisodeId?
    fun markSelected(movieId: String, id: EpisodeId)
}
