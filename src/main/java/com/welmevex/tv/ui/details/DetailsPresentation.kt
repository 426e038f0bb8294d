package com.welmevex.tv.ui.details

import com.welmevex.tv.data.library.ContinueWatchingEntry
import com.welmevex.tv.data.library.continueWatchingProgress
import com.welmevex.tv.data.model.MovieDetails
import com.welmevex.tv.data.model.SeriesInfo
import com.welmevex.tv.data.util.UrlUtils
import com.welmevex.tv.ui.common.eligibleRating

/** The film's own title, falling back to the catalog title only while it is still missing. */
internal fun detailsTitle(movie: MovieDetails?, fallback: String): String =
    movie?.title?.trim().orEmpty().ifBlank { fallback.trim() }

/**
 * The year to show beside the title, or null once the title already contains it,
 * so the date is not printed twice.
 */
internal fun detailsYear(movie: MovieDetails?, displayedTitle: String): Int? {
    // A year of zero or less is treated as unknown.
    val year = movie?.year?.takeIf { it > 0 } ?: return null
    val title = displayedTitle.trim()
    // With an empty title the year is always kept.
    return year.takeIf { title.isEmpty() || !containsYear(title, it) }
}

/**
 * The lookarounds stop a match inside a longer number. For 2019, "Film (2019)" matches but "Film
 * 20190" does not.
 */
private fun containsYear(title: String, year: Int): Boolean =
    Regex("""(?<!\d)$year(?!\d)""").containsMatchIn(title)

/**
 * The rating to show: Kinopoisk first, the site's own score as the fallback. Both must pass
 * the [eligibleRating] floor.
 */
internal fun detailsRating(movie: MovieDetails?): Double? = movie?.let {
    // A Kinopoisk rating below the floor falls through to the site's own score.
    eligibleRating(it.ratingKp) ?: eligibleRating(it.siteRating)
}

/** Whether the series info lists any episodes. */
internal fun hasEpisodes(info: SeriesInfo?): Boolean =
    info?.episodes?.isNotEmpty() == true

/** Watch-progress fill for the play arrow, or null when there is nothing to show. */
internal fun resumeFillProgress(
    resumeKey: String,
    savedPositionMs: Long,
    entries: List<ContinueWatchingEntry>,
): Float? {
    // A position of zero or less gives no fill, even when an entry exists.
    if (savedPositionMs <= 0L) return null
    // Both sides go through contentKey before comparing. The first matching entry wins, and no
    // match gives null.
    val key = UrlUtils.contentKey(resumeKey)
    val entry = entries.firstOrNull { UrlUtils.contentKey(it.media.id) == key }
        ?: return null
    return continueWatchingProgress(savedPositionMs, entry.durationMs)
}
