/*
 * Fetches and parses pages of a movie site through one OkHttp client that shares the given cookie
 * jar, turning catalog and search HTML into Movie lists and movie pages into MovieDetails. Every
 * request goes through fetch, which runs on the IO dispatcher, sends a desktop-browser User-Agent
 * and throws IOException on a non-success status. Details lookups pass through the
 * MovieDetailsStore, whose loader either parses the guest page or, when the page confirms a guest
 * denial, marks the URL as restricted and turns to the site-access provider. A top-level function
 * at the end checks a profile and a pair of URLs against a fixed lab fixture.
 */
package com.welmevex.tv.data.client

import com.welmevex.tv.data.client.parser.CatalogParser
import com.welmevex.tv.data.client.parser.MovieDetailsParser
import com.welmevex.tv.data.mirror.canonicalSiteAccessMovieUrl
import com.welmevex.tv.data.model.Category
import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.data.model.MovieDetails
import com.welmevex.tv.data.util.UrlUtils
import com.welmevex.tv.siteaccess.MovieDetailsStore
import com.welmevex.tv.siteaccess.SiteAccessDetailsProvider
import com.welmevex.tv.siteaccess.SiteAccessFailure
import com.welmevex.tv.siteaccess.confirmedGuestDenial
import com.welmevex.tv.siteaccess.movieLoadingFailure
import com.welmevex.tv.ui.details.fetchPlayerPageHtml
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads the movie site at [baseUrl] (a mirror): catalog pages, search results, details and player
 * pages. Details go through [movieDetailsCache]; a page that denies guests is asked of the
 * account's [siteAccessDetailsProvider] instead, and the store remembers that restriction.
 */
class WelmevexClient internal constructor(
    val baseUrl: String,
    cookieJar: SessionCookieJar,
    private val preferSiteAccessMirror: Boolean = false,
    private val siteAccessDetailsProvider: SiteAccessDetailsProvider? = null,
    private val movieDetailsCache: MovieDetailsStore = MovieDetailsStore(),
) {
    /**
     * Built once per client. Because the cookie jar is shared, cookies set by any response are
     * sent on later catalog, search and details requests. Redirects are followed, so a redirecting
     * mirror still yields the final page's body.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .cookieJar(cookieJar)
        .build()
    private val catalogParser = CatalogParser()
    private val detailsParser = MovieDetailsParser()

    /** Page 1 is the category's own path, later pages its "page/N/"; a page past the end is empty. */
    suspend fun getCatalog(category: Category, page: Int): List<Movie> {
        // Example: page 3 of a category with path "films/" gives "films/page/3/". Page 1, 0 or any
        // negative page uses the bare path.
        val path = if (page > 1) "${category.path}page/$page/" else category.path
        // Only later pages treat a 404 as the end of the list. A missing first page still throws.
        val html = fetch(UrlUtils.resolveUrl(path, baseUrl), endIfMissing = page > 1) ?: return emptyList()
        return catalogParser.parse(html, baseUrl)
    }

    suspend fun search(query: String): List<Movie> {
        // encodedPath replaces any path baseUrl has with /index.php. addQueryParameter encodes the
        // query, so spaces or symbols need no escaping by the caller.
        val url = baseUrl.toHttpUrl().newBuilder()
            .encodedPath("/index.php")
            .addQueryParameter("do", "search")
            .addQueryParameter("subaction", "search")
            .addQueryParameter("story", query)
            .build()
            .toString()
        // With endIfMissing false, fetch never returns null, so orEmpty only satisfies the type. A
        // failed request throws instead.
        return catalogParser.parse(fetch(url).orEmpty(), baseUrl)
    }

    suspend fun getMovieDetails(url: String, allowSiteAccess: Boolean = true): MovieDetails {
        // The fragment is dropped before resolving, so URLs that differ only by anchor give the
        // same fullUrl and cache key.
        val resolved = UrlUtils.resolveUrl(url.substringBefore('#'), baseUrl)
        val fullUrl = if (preferSiteAccessMirror) canonicalSiteAccessMovieUrl(resolved, baseUrl) else resolved
        // This is a lambda, so the store and rememberRestricted read the provider's cacheContext
        // at the moment they invoke it.
        val contextProvider = { siteAccessDetailsProvider?.cacheContext }
        // The loader receives whether the store already knows this URL as restricted. If it does
        // and site access is allowed, the guest page is never fetched.
        return movieDetailsCache.get(fullUrl, allowSiteAccess, contextProvider) { knownRestricted ->
            if (knownRestricted && allowSiteAccess) return@get siteAccessDetails(fullUrl)
            val html = fetch(fullUrl).orEmpty()
            // Any page that is not a confirmed guest denial is parsed as ordinary details,
            // including an empty body.
            if (!confirmedGuestDenial(html)) return@get detailsParser.parse(html, baseUrl)
            // The restriction is recorded before allowSiteAccess is checked. A caller that
            // disallows site access still leaves the store marking this URL as restricted, and
            // that caller then gets a loading failure.
            movieDetailsCache.rememberRestricted(fullUrl, contextProvider())
            if (!allowSiteAccess) throw movieLoadingFailure()
            siteAccessDetails(fullUrl)
        }
    }

    /** The player (balancer) page's HTML, fetched with the movie page as Referer; empty on failure. */
    suspend fun fetchPlayerPage(url: String, pageUrl: String, okHttp: OkHttpClient): String =
        fetchPlayerPageHtml(url, pageUrl, this, okHttp)

    /**
     * Without a provider this throws SignInRequired. With one, only the host and encoded path of
     * the movie URL are passed on.
     */
    private suspend fun siteAccessDetails(fullUrl: String): MovieDetails {
        val provider = siteAccessDetailsProvider ?: throw SiteAccessFailure.SignInRequired()
        val url = fullUrl.toHttpUrl()
        return provider.getMovieDetails(url.host, url.encodedPath)
    }

    /** The page body; null for a 404 when [endIfMissing]; other failures throw IOException. */
    private suspend fun fetch(url: String, endIfMissing: Boolean = false): String? = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36",
            )
            .build()
        // use closes the response on every branch, including the throw. A successful response with
        // no body yields an empty string.
        http.newCall(request).execute().use { response ->
            when {
                response.isSuccessful -> response.body?.string().orEmpty()
                endIfMissing && response.code == 404 -> null
                else -> throw IOException("HTTP ${response.code} for $url")
            }
        }
    }
}

/**
 * Returns true only for the "lab-site-access-ui" profile when both URLs are https on port 443 at
 * one of the two listed hosts, with no user info, query or fragment. The base must be the root
 * path, and the movie path must be one of the two listed numbers, optionally followed by a hyphen
 * and a slug, ending in .html. For example, "/2861-a_b.html" and "/2892.html" match, but
 * "/2861/x.html" does not. Any unparsable URL gives false.
 */
fun isSiteAccessUiLabFixtureMovie(
    profile: String,
    baseUrl: String,
    fullUrl: String
): Boolean {
    if (profile != "lab-site-access-ui") return false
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
