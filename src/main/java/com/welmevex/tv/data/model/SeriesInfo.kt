/*
 * Holds a series' episodes with the active season and episode, and finds neighbours by ordering
 * all entries by season, then episode, and stepping one place from the match.
 */
package com.welmevex.tv.data.model

/** Информация о сериале */
data class SeriesInfo(
    val episodes: List<SeriesEpisodeEntry>,
    val activeSeason: Int,
    val activeEpisode: Int
) {
    /** Список уникальных сезонов */
    fun seasons(): List<Int> = episodes.map { it.season }.distinct().sorted()

    /** Индекс текущего эпизода в плоском списке */
    fun currentIndex(season: Int, episode: Int): Int =
        sorted.indexOfFirst { it.season == season && it.episode == episode }

    fun nextOf(season: Int, episode: Int): SeriesEpisodeEntry? {
        val idx = currentIndex(season, episode)
        return if (idx >= 0 && idx + 1 < sorted.size) sorted[idx + 1] else null
    }

    fun prevOf(season: Int, episode: Int): SeriesEpisodeEntry? {
        val idx = currentIndex(season, episode)
        // The idx > 0 check excludes both the first episode and a missing match, which is -1.
        return if (idx > 0) sorted[idx - 1] else null
    }

    /**
     * The getter re-sorts the full list on every access, including repeated uses within one nextOf
     * or prevOf call.
     */
    private val sorted: List<SeriesEpisodeEntry>
        get() = episodes.sortedWith(compareBy({ it.season }, { it.episode }))
}
