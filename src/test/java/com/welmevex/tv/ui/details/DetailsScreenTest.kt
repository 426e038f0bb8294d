/*
 * Drives DetailsScreen for a series page from SiteStandIn: it waits for the episode list, switches
 * seasons, toggles favourites against a signed-in account library, passes the chosen episode and
 * translation to onWatch, and sends a guest to the account screen from a closed page. Episodes are
 * found by their content descriptions, and every step backed by the network is awaited because the
 * screen loads its data asynchronously.
 */
package com.welmevex.tv.ui.details

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.welmevex.stubs.account.AccountServerStandIn
import com.welmevex.stubs.site.SiteStandIn
import com.welmevex.tv.account.AccountStandInFixture
import com.welmevex.tv.data.client.SessionCookieJar
import com.welmevex.tv.data.client.WelmevexClient
import com.welmevex.tv.data.library.EpisodeId
import com.welmevex.tv.data.library.FavoritesStore
import com.welmevex.tv.data.library.InMemoryContinueWatchingStore
import com.welmevex.tv.data.library.InMemoryEpisodeWatchStore
import com.welmevex.tv.data.library.InMemoryFavoritesStore
import com.welmevex.tv.data.library.sync.AccountLibraryCoordinator
import com.welmevex.tv.data.library.sync.SyncedFavoritesStore
import com.welmevex.tv.data.rating.InMemoryRatingCache
import com.welmevex.tv.data.rating.RatingRepository
import com.welmevex.tv.data.resume.InMemoryResumeStore
import com.welmevex.tv.ui.theme.Kin4ikTheme
import com.welmevex.tv.ui.withComposeActivity
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w1280dp-h2400dp-television")
class DetailsScreenTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComposeActivity(compose)
    private val site = SiteStandIn().start()
    private val http = OkHttpClient()
    private val seriesUrl = site.url("/201-dolgaya-doroga.html")
    /**
     * Episode 2 of season 1 starts as completed, so exactly one watched marker is expected.
     */
    private val episodes = InMemoryEpisodeWatchStore().apply { markCompleted(seriesUrl, EpisodeId(1, 2)) }
    private val favorites = InMemoryFavoritesStore()
    /**
     * Each onWatch call appends (url, title, translation), the values the watch test inspects.
     */
    private val watched = mutableListOf<Triple<String, String, String>>()

    @After
    fun stop() = site.stop()

    private fun showSeries(favorites: FavoritesStore = this.favorites) {
        val ratings = RatingRepository(InMemoryRatingCache(), http) { null }
        compose.setContent {
            Kin4ikTheme {
                DetailsScreen(
                    seriesUrl, "Долгая дорога", WelmevexClient(site.baseUrl, SessionCookieJar()), InMemoryResumeStore(),
                    InMemoryContinueWatchingStore(), episodes, favorites, http, ratings,
                    onWatch = { url, title, _, _, translation, _ -> watched += Triple(url, title, translation) }, onBack = {},
                )
            }
        }
        // Season 1's first episode appearing shows that the series page and its episode list have
        // loaded.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithContentDescription("Сезон 1, серия 1").fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** A season's episodes come with its player page, fetched after the click; a click the screen
     *  takes while it is still settling is asked again. */
    private fun openSeason2() {
        // Up to 20 tries 500 ms apart, about 10 s in all; the assertExists after the loop turns an
        // exhausted retry into a clear failure.
        repeat(20) {
            compose.onNodeWithText("Сезон 2").performClick()
            compose.waitForIdle()
            if (compose.onAllNodesWithContentDescription("Сезон 2, серия 2").fetchSemanticsNodes().isNotEmpty()) return
            Thread.sleep(500)
        }
        compose.onNodeWithContentDescription("Сезон 2, серия 2").assertExists()
    }

    @Test
    fun seriesListsSeasonsAndEpisodesAndMarksTheWatchedOne() {
        showSeries()
        compose.onNodeWithContentDescription("Сезон 1, серия 3").assertExists()
        // Only the pre-marked episode carries the watched description.
        assertEquals(1, compose.onAllNodesWithContentDescription("Просмотрено").fetchSemanticsNodes().size)

        openSeason2()
        // Season 1's episodes are replaced, not added to, once season 2 is chosen.
        compose.onNodeWithContentDescription("Сезон 1, серия 3").assertDoesNotExist()
    }

    @Test
    fun favoriteGlyphFollowsTheSignedInLibrary() {
        // Signed in, the favourites come from the account library (page paths as ids).
        val account = AccountStandInFixture()
        // A coordinator over the fixture's context; activate below binds it to the server origin,
        // user and repository after sign-in, and close in finally releases it even when an
        // assertion fails.
        val library = AccountLibraryCoordinator(account.context)
        try {
            account.signIn()
            library.activate(account.server.origin, AccountServerStandIn.USER_ID, account.repository())
            // Favourites go through the synced library store instead of the in-memory one.
            val synced = SyncedFavoritesStore(library)
            showSeries(synced)
            // Each toggle is awaited by its new glyph before the library is asked, since the write
            // can complete after the click returns.
            compose.onNodeWithText("♡").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("♥").fetchSemanticsNodes().isNotEmpty() }
            assertTrue(synced.contains(seriesUrl))
            compose.onNodeWithText("♥").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("♡").fetchSemanticsNodes().isNotEmpty() }
            assertFalse(synced.contains(seriesUrl))
        } finally {
            library.close()
            account.server.stop()
        }
    }

    @Test
    fun watchHandsTheChosenEpisodeAndTranslationToThePlayer() {
        showSeries()
        openSeason2()
        compose.onNodeWithContentDescription("Сезон 2, серия 2").performClick()
        // The first Смотреть opens the pre-play dialog; the dialog's own Смотреть, the last match,
        // confirms it.
        compose.onAllNodesWithText("Смотреть").onFirst().performClick()
        // The pre-play dialog offers the episode's translations and qualities.
        compose.onNodeWithText("Студийный проект").performClick()
        compose.onAllNodesWithText("Смотреть").onLast().performClick()

        // single() also fails if onWatch ran more or fewer than one time.
        val (url, title, translation) = watched.single()
        // The chosen season and episode travel in the URL's query.
        assertTrue(url, url.contains("season=2") && url.contains("episode=2"))
        assertEquals("Долгая дорога" to "Студийный проект", title to translation)
    }

    @Test
    fun aPageClosedToGuestsSendsTheUserToTheAccountScreen() {
        var accountOpened = 0
        compose.setContent {
            Kin4ikTheme {
                // Page 105 is closed to guests and no sign-in has been done, so the screen shows a
                // sign-in prompt instead of the details.
                DetailsScreen(
                    site.url("/105-zakrytyi-pokaz.html"), "Закрытый показ", WelmevexClient(site.baseUrl, SessionCookieJar()),
                    InMemoryResumeStore(), InMemoryContinueWatchingStore(), episodes, favorites, http,
                    RatingRepository(InMemoryRatingCache(), http) { null },
                    onWatch = { _, _, _, _, _, _ -> }, onBack = {}, onOpenAccount = { accountOpened++ },
                )
            }
        }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Войти").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Войдите в аккаунт, чтобы открыть фильм").assertExists()
        // Войти calls onOpenAccount once per click.
        compose.onNodeWithText("Войти").performClick()
        assertEquals(1, accountOpened)
    }
}
