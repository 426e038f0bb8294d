/*
 * Exercises the site-facing data layer against a SiteStandIn server on the loopback address:
 * catalog paging, search, movie and series details, player pages, mirror resolution, ratings, HLS
 * manifests and cookie persistence. Each test instance starts its own server and stops it in
 * @After. WelmevexClient is built on the server's baseUrl with a fresh SessionCookieJar and an
 * inline SiteAccessDetailsProvider. That provider records each mirror and path it is asked for in
 * asked and returns fixed details, so a test can tell whether the client fell back to it.
 * SeriesInfoParser and KpIdParser are fed the raw player page that fetchPlayerPage returns.
 */
package com.welmevex.tv.data

import androidx.test.core.app.ApplicationProvider
import com.welmevex.stubs.site.SiteStandIn
import com.welmevex.tv.data.client.SessionCookieJar
import com.welmevex.tv.data.client.WelmevexClient
import com.welmevex.tv.data.mirror.InMemoryMirrorCache
import com.welmevex.tv.data.mirror.MirrorRepository
import com.welmevex.tv.data.model.Category
import com.welmevex.tv.data.model.MovieDetails
import com.welmevex.tv.data.rating.KpIdParser
import com.welmevex.tv.data.rating.RatingRepository
import com.welmevex.tv.data.rating.SharedPrefsRatingCache
import com.welmevex.tv.data.session.SharedPrefsSessionStore
import com.welmevex.tv.data.stream.HlsManifestParser
import com.welmevex.tv.data.stream.SeriesInfoParser
import com.welmevex.tv.siteaccess.SiteAccessDetailsProvider
import com.welmevex.tv.ui.SiteRatingFetcher
import java.io.IOException
import java.net.ServerSocket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SiteClientTest {
    private val site = SiteStandIn().start()
    private val http = OkHttpClient()
    /**
     * Filled only by accountDetails, so it stays empty unless the client asks the provider for
     * details.
     */
    private val asked = mutableListOf<String>()
    private val accountDetails = object : SiteAccessDetailsProvider {
        override suspend fun getMovieDetails(mirror: String, path: String): MovieDetails {
            asked += "$mirror$path"
            return MovieDetails("Закрытый показ", "", "", 2022, null, emptyList(), "https://player.example/p/105")
        }
    }
    private val client = WelmevexClient(site.baseUrl, SessionCookieJar(), siteAccessDetailsProvider = accountDetails)

    @After
    fun stop() = site.stop()

    /**
     * A blocking GET through the plain OkHttpClient, used for raw bodies that the tests parse or
     * pass to RatingRepository; use closes the response.
     */
    private fun get(url: String) = http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }

    @Test
    fun catalogPagesEndWithAnEmptyPage() = runBlocking {
        // Page 1 holds two movies and page 2 two more. Page 3 is an empty list, which is how a
        // caller learns the catalog has ended.
        val first = client.getCatalog(Category.MOVIES, 1)
        assertEquals(listOf("Северный ветер", "Тихая гавань"), first.map { it.title })
        assertEquals(listOf("101", "102"), first.map { it.id })
        // isUhd is read per item: only the first movie on page 1 is flagged.
        assertEquals(listOf(true, false), first.map { it.isUhd })
        assertEquals(site.url("/101-severnyi-veter.html"), first[0].pageUrl)
        assertEquals(listOf("Лиса и луна", "Закрытый показ"), client.getCatalog(Category.MOVIES, 2).map { it.title })
        assertEquals(emptyList<Any>(), client.getCatalog(Category.MOVIES, 3))
    }

    @Test
    fun searchFindsTitlesOrNothing() = runBlocking {
        val hits = client.search("ветер")
        assertEquals(listOf("Северный ветер"), hits.map { it.title })
        assertEquals(site.url("/posters/101.png"), hits[0].posterUrl)
        assertEquals(emptyList<Any>(), client.search("нет такого фильма"))
    }

    @Test
    fun movieDetailsAndPlayerPage() = runBlocking {
        // A site-relative path is accepted here, while the series test passes a full URL; both
        // forms must resolve against the client's base URL.
        val details = client.getMovieDetails("/101-severnyi-veter.html")
        assertEquals("Северный ветер", details.title)
        assertEquals(2023, details.year)
        assertEquals("2160p WEB-DL", details.quality)
        // This is the site's own rating from the details page. The preferences-cache test expects
        // a different value, 7.394, obtained through fetchXml.
        assertEquals(7.5, details.siteRating!!, 0.0)
        assertTrue(details.description.startsWith("Смотритель"))
        assertEquals(listOf("Дубляж" to "66", "Многоголосый закадровый" to "12"), details.translations.map { it.name to it.id })
        assertEquals(site.url("/player/101/?translation=12"), details.translations[1].iframeUrl)
        // The page path is passed as the referer. The returned player page carries the
        // translations with their maximum heights and the id that KpIdParser reads.
        val player = client.fetchPlayerPage(details.playerIframeUrl!!, "/101-severnyi-veter.html", http)
        assertEquals(listOf(2160, 1080), SeriesInfoParser.extractMovieTranslations(player).map { it.maxHeight })
        assertEquals(326, KpIdParser.extractKpId(player))
    }

    @Test
    fun seriesDetailsListSeasonsEpisodesAndTranslations() = runBlocking {
        val details = client.getMovieDetails(site.url("/201-dolgaya-doroga.html"))
        assertEquals(listOf("Дубляж", "Студийный проект"), details.translations.map { it.name })
        // Builds the URL for season 2, episode 1 with translation 7, so the returned page must
        // report that season and episode as active.
        val episodeUrl = SeriesInfoParser.buildEpisodeIframeUrl(details.playerIframeUrl!!, 2, 1, "7")
        val player = client.fetchPlayerPage(episodeUrl, site.url("/201-dolgaya-doroga.html"), http)
        val info = SeriesInfoParser.extractSeriesInfo(player)!!
        assertEquals(listOf(1, 2), info.seasons())
        assertEquals(5, info.episodes.size)
        assertEquals(2 to 1, info.activeSeason to info.activeEpisode)
        // The last of the five episodes offers both translation ids, 66 and 7.
        assertEquals(listOf("66", "7"), info.episodes.last().translations.map { it.id })
        assertEquals(1042, KpIdParser.extractKpId(player))
    }

    @Test
    fun guestDenialSwitchesToSiteAccessDetails() = runBlocking {
        val url = site.url("/105-zakrytyi-pokaz.html")
        // With allowSiteAccess = false, the denied page must throw IOException without reaching
        // the provider, which asked confirms by staying empty.
        try {
            client.getMovieDetails(url, allowSiteAccess = false)
            fail("a guest-denied page has no details without site access")
        } catch (expected: IOException) {
        }
        assertEquals(emptyList<String>(), asked)
        // With the default setting, the same URL falls back to the provider once. The recorded key
        // is the mirror host plus the path, without a scheme.
        assertEquals("https://player.example/p/105", client.getMovieDetails(url).playerIframeUrl)
        assertEquals(listOf("127.0.0.1/105-zakrytyi-pokaz.html"), asked)
    }

    @Test
    fun deadCachedMirrorGivesWayToTheLiveDefault() = runBlocking {
        // Binds a free loopback port and closes the socket at once, leaving a port nothing listens
        // on, so the cached mirror cannot connect.
        val deadPort = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        val cache = InMemoryMirrorCache("http://127.0.0.1:$deadPort")
        val mirrors = MirrorRepository(cache = cache, defaultMirror = site.baseUrl, telegramChannelUrl = site.url("/s/channel"))
        assertEquals(site.baseUrl, mirrors.resolveMirror())
        // The live default is written back to the cache and replaces the dead entry.
        assertEquals(site.baseUrl, cache.get())
    }

    @Test
    fun ratingIsReadBackFromThePreferencesCache() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val pageUrl = site.url("/101-severnyi-veter.html")
        // fetchXml turns its argument into an .xml path on the server. The rating fetched for
        // movie id 326 is stored in SharedPrefsRatingCache under the page URL.
        val fetched = RatingRepository(SharedPrefsRatingCache(context), http, fetchXml = { get(site.url("/$it.xml")) })
        assertEquals(7.394, fetched.ratingForMovie(pageUrl, 326)!!, 0.0)
        // A second repository over the same preferences whose fetch always throws, so the rating
        // can come only from the cache written above.
        val offline = RatingRepository(SharedPrefsRatingCache(context), http, fetchXml = { throw IOException("offline") })
        assertEquals(7.394, offline.cachedRatingForMovie(pageUrl)!!, 0.0)
        // No rating was cached for this page, so the cached lookup gives null.
        assertNull(offline.cachedRatingForMovie(site.url("/102-tikhaya-gavan.html")))
    }

    @Test
    fun siteRatingPrefetchCutShortIsFetchedAgain() = runBlocking {
        val ratings = RatingRepository(SharedPrefsRatingCache(ApplicationProvider.getApplicationContext()), http)
        val pageUrl = site.url("/101-severnyi-veter.html")
        val asked = CompletableDeferred<Unit>()
        // The fetcher signals that it was called and then suspends until cancelled, so the
        // prefetch is cut off mid-flight, as when the screen is left.
        val leftScreen = launch { ratings.prefetchSiteRating(pageUrl) { asked.complete(Unit); awaitCancellation() } }
        asked.await()
        leftScreen.cancelAndJoin()
        // The cancelled attempt must not count as done: a second prefetch with a real
        // SiteRatingFetcher still fetches and returns 7.5.
        assertEquals(7.5, ratings.prefetchSiteRating(pageUrl, SiteRatingFetcher(client))!!, 0.0)
    }

    @Test
    fun masterPlaylistGivesVariantsAndAudio() {
        val url = site.url("/hls/101/master.m3u8")
        // The manifest URL is passed as the base, so relative variant and audio URIs come out as
        // absolute URLs on the server.
        val manifest = HlsManifestParser().parse(get(url), url)
        assertEquals(listOf("4K", "1080p", "720p"), manifest.variants.map { it.label })
        assertEquals(site.url("/hls/101/1080/index.m3u8"), manifest.variants[1].playlistUrl)
        // Only one audio track is marked default, and its uri is resolved against the same base.
        assertEquals(listOf("Дубляж" to site.url("/hls/101/audio/66.m3u8")), manifest.audioTracks.filter { it.isDefault }.map { it.name to it.uri })
    }

    @Test
    fun siteCookiesOutliveTheJarAndReachSubdomains() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // A cookie with a Domain attribute and a one-hour Max-Age; the Domain attribute makes it
        // apply to subdomains too.
        val cookie = Cookie.parse("https://example.org/".toHttpUrl(), "dle_user_id=7; Domain=example.org; Max-Age=3600")!!
        SessionCookieJar(SharedPrefsSessionStore(context)).saveFromResponse("https://example.org/".toHttpUrl(), listOf(cookie))
        // A new jar over a new SharedPrefsSessionStore can see the cookie only through the
        // preferences, which shows it was persisted.
        val restored = SessionCookieJar(SharedPrefsSessionStore(context))
        assertEquals(listOf("dle_user_id=7"), restored.loadForRequest("https://www.example.org/".toHttpUrl()).map { "${it.name}=${it.value}" })
    }
}
