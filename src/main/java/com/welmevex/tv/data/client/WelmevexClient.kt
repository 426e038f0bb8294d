package com.welmevex.tv.data.client

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Accepts only the two listed hosts over default-port HTTPS, with no credentials, query or
 * fragment, and only when the lab profile is active.
 */
fun isSiteAccessUiLabFixtureMovie(
    profile: String,
    baseUrl: String,
    fullUrl: String
): Boolean {
    if (profile != "lab-site-access-ui") return false
    // An unparseable base or movie URL means not a fixture.
    val base = baseUrl.toHttpUrlOrNull() ?: return false
    val movie = fullUrl.toHttpUrlOrNull() ?: return false
    val allowedHosts = setOf("02.4k-film.lol", "04.4k-film.lol")
    return base.scheme == "https" &&
        base.host in allowedHosts &&
        base.port == 443 &&
        base.username.isEmpty() &&
        base.password.isEmpty() &&
        base.encodedPath == "/" &&
        base.query == null &&
        base.fragment == null &&
        movie.scheme == "https" &&
        movie.host in allowedHosts &&
        movie.port == 443 &&
        movie.username.isEmpty() &&
        movie.password.isEmpty() &&
        movie.query == null &&
        movie.fragment == null &&
        movie.encodedPath.matches(Regex("""/(?:2861|2892)(?:-[A-Za-z0-9_-]+)?\.html"""))
}
