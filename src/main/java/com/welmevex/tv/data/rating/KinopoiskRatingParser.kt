/*
 * Pulls the Kinopoisk and IMDb scores and the Kinopoisk vote count out of rating XML with regular
 * expressions, then picks one value to show and renders it with one decimal.
 */
package com.welmevex.tv.data.rating

import java.util.Locale

/**
 * Parse rating block from Kinopoisk rating XML.
 *
 * Example:
 * `<rating><kp_rating num_vote="27932">7.394</kp_rating><imdb_rating>5.6</imdb_rating></rating>`
 */
object KinopoiskRatingParser {

    data class Rating(
        val kp: Double,
        val imdb: Double,
        val votesKp: Int,
    )

    private val kpTag = Regex("""<kp_rating[^>]*>\s*([\d.]+)\s*</kp_rating>""")
    private val imdbTag = Regex("""<imdb_rating[^>]*>\s*([\d.]+)\s*</imdb_rating>""")
    private val votesAttr = Regex("""<kp_rating[^>]*num_vote="(\d+)"""")

    fun parse(xml: String): Rating? {
        if (xml.isBlank()) return null
        /**
         * Each score comes from the first matching tag; a malformed number such as "7.3.1" becomes
         * null.
         */
        val kp = kpTag.find(xml)?.groupValues?.get(1)?.toDoubleOrNull()
        val imdb = imdbTag.find(xml)?.groupValues?.get(1)?.toDoubleOrNull()
        /**
         * One score is enough: for `<imdb_rating>5.6</imdb_rating>` alone the result is kp 0.0,
         * imdb 5.6, votes 0.
         */
        if (kp == null && imdb == null) return null
        val votes = votesAttr.find(xml)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        return Rating(
            kp = kp ?: 0.0,
            imdb = imdb ?: 0.0,
            votesKp = votes,
        )
    }

    /** Kinopoisk first, IMDb fallback when the Kinopoisk rating is missing. */
    fun displayValue(rating: Rating?): Double? {
        rating ?: return null
        if (rating.kp > 0.0) return rating.kp
        if (rating.imdb > 0.0) return rating.imdb
        return null
    }

    /**
     * Locale.US keeps a dot as separator, so 7.394 becomes "7.4".
     */
    fun format(value: Double): String = String.format(Locale.US, "%.1f", value)
}
