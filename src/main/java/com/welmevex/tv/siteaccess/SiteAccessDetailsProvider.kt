/*
 * Declares the details-provider contract plus shared site-access helpers: a check for guest-denial
 * notices in page HTML, the generic loading error, and validation of the mirror and path a request
 * may target.
 */
package com.welmevex.tv.siteaccess

import com.welmevex.tv.data.model.MovieDetails
import java.io.IOException
import org.jsoup.Jsoup

internal interface SiteAccessDetailsProvider {
    suspend fun getMovieDetails(mirror: String, path: String): MovieDetails
    val cacheContext: Any?
        get() = Unit
}

// Detects the site's "guests have no access" notices in the page text.
internal fun confirmedGuestDenial(html: String): Boolean {
    // Lowercasing, folding ё into е and collapsing whitespace let the fixed phrases match however
    // the page spells or wraps them.
    val normalized = Jsoup.parse(html)
        .text()
        .lowercase()
        .replace('ё', 'е')
        .replace(Regex("\\s+"), " ")
    return (normalized.contains("гость") &&
        normalized.contains("нет прав для просмотра скрытого текста")) ||
        normalized.contains("гости не имеют доступа для просмотра статей из данного раздела") ||
        normalized.contains("доступ к данному фильму разрешен только зарегистрированным пользователям") ||
        normalized.contains("просмотр доступен только зарегистрированным пользователям") ||
        normalized.contains("просмотр доступен только для зарегистрированных пользователей")
}

internal fun movieLoadingFailure(): IOException =
    IOException("Не удалось загрузить фильм. Попробуйте ещё раз.")

internal fun validateSiteAccessTarget(mirror: String, path: String) {
    // The path must be a slash, a positive number without a leading zero, an optional hyphenated
    // slug and .html, e.g. /123-title.html passes but /0123.html fails.
    require(mirror in setOf("02.4k-film.lol", "04.4k-film.lol") && path.length <= 512 && Regex("/[1-9][0-9]*(?:-[A-Za-z0-9_-]+)?\\.html").matches(path)) { "Invalid movie target" }
}
