/*
 * Swaps the legacy mirror host for the site-access mirror, for base URLs and movie page URLs.
 * Movie URLs change only when the base is already the site-access mirror and the URL is a bare
 * https movie page on the legacy host.
 */
package com.welmevex.tv.data.mirror

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

private const val LEGACY_MIRROR = "02.4k-film.lol"

private const val SITE_ACCESS_MIRROR = "04.4k-film.lol"

/**
 * Matches paths like "/123-some-title.html": an id without a leading zero, then a slug.
 */
private val moviePagePath = Regex("/[1-9][0-9]{0,11}-[A-Za-z0-9_-]{1,180}\\.html")

fun canonicalSiteAccessMirror(baseUrl: String): String =
    if (baseUrl == "https://$LEGACY_MIRROR") "https://$SITE_ACCESS_MIRROR" else baseUrl

fun canonicalSiteAccessMovieUrl(movieUrl: String, baseUrl: String): String {
    if (baseUrl != "https://$SITE_ACCESS_MIRROR") return movieUrl

    val url = movieUrl.toHttpUrlOrNull() ?: return movieUrl
    return if (
        url.isHttps &&
        url.host == LEGACY_MIRROR &&
        url.port == 443 &&
        url.username.isEmpty() &&
        url.password.isEmpty() &&
        url.query == null &&
        url.fragment == null &&
        moviePagePath.matches(url.encodedPath)
    ) {
        url.newBuilder()
            .host(SITE_ACCESS_MIRROR)
            .build()
            .toString()
    } else {
        movieUrl
    }
}
