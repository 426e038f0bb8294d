package com.welmevex.tv.data.model

data class SeriesEpisodeEntry(
    val season: Int,
    val episode: Int,
    val translations: List<TranslationOption> = emptyList(),
    val title: String? = null,
    val durationMinutes: Int? = null,
    val thumbnailUrl: String? = null,
    val synopsis: String? = null,
    /** ISO date (yyyy-MM-dd, may carry a time) the episode comes out, when the source gives one. */
    val releaseDate: String? = null
) {
    /**
     * Built on each read; season 2, episode 5 gives "Сезон 2, серия 5".
     */
    val label: String
        get() = "Сезон $season, серия $episode"

    val shortLabel: String
        get() = "$season сезон, $episode серия"
}
