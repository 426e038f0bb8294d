/*
 * Full data for one title. Nullable fields hold values the page may lack, and translations may be
 * empty.
 */
package com.welmevex.tv.data.model

data class MovieDetails(
    val title: String,
    val posterUrl: String,
    val description: String,
    val year: Int?,
    val quality: String?,
    val translations: List<TranslationOption>,
    val playerIframeUrl: String?,
    val siteRating: Double? = null,
    val kpId: Int? = null,
    val ratingKp: Double? = null
)
