/*
 * Exercises the catalog screen against SiteStandIn in a large television configuration: rows load
 * their first pages, fetch later pages on focus or on a load-more click, show and clear errors,
 * survive being left mid-load, restore focus from a saved anchor, and avoid loading a backdrop
 * twice. Row state lives in rowStates, a snapshot map owned by the test, so it outlives
 * CatalogScreen leaving composition and the test can poll it directly. Swapping the client through
 * mutableStateOf points the screen at another server without rebuilding the content.
 */
package com.welmevex.tv.ui.catalog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotFocused
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.ImageLoader
import coil.decode.DataSource
import coil.intercept.Interceptor
import coil.request.SuccessResult
import com.welmevex.stubs.site.SiteStandIn
import com.welmevex.tv.data.client.SessionCookieJar
import com.welmevex.tv.data.client.WelmevexClient
import com.welmevex.tv.data.library.ContinueWatchingEntry
import com.welmevex.tv.data.library.MediaRef
import com.welmevex.tv.data.model.Category
import androidx.compose.ui.unit.dp
import com.welmevex.tv.ui.adaptive.LocalAdaptiveLayout
import com.welmevex.tv.ui.common.CatalogFocusAnchor
import com.welmevex.tv.ui.adaptive.resolveAdaptiveLayout
import com.welmevex.tv.ui.theme.Kin4ikTheme
import com.welmevex.tv.ui.withComposeActivity
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w1280dp-h2400dp-television")
class CatalogScreenTest {
    private val compose = createComposeRule()

    /**
     * Wraps the compose rule so that ComponentActivity is registered before the rule starts.
     */
    @get:Rule
    val rules: RuleChain = withComposeActivity(compose)
    private val site = SiteStandIn().start()
    /**
     * Passed in as rowStates, so the test sees the same page, items, error and loading flags that
     * the screen writes.
     */
    private val rowStates = mutableStateMapOf<Category, CategoryRowState>()

    @After
    fun stop() = site.stop()

    private fun titles(category: Category) = rowStates[category]?.items.orEmpty().map { it.title }

    @Test
    fun tvRowsShowFirstPagesAndLoadTheNextPageAtARowsEnd() {
        val resumed = ContinueWatchingEntry(MediaRef("/301-zimnii-sad.html", "Зимний сад"), positionMs = 60_000, updatedAt = 1)
        compose.setContent {
            Kin4ikTheme {
                CatalogScreen(
                    WelmevexClient(site.baseUrl, SessionCookieJar()), rowStates = rowStates, onMovieClick = {},
                    continueEntries = listOf(resumed),
                )
            }
        }
        // Waits for the first page of every category before checking the headings.
        compose.waitUntil(10_000) { CATALOG_CATEGORY_ORDER.all { titles(it).isNotEmpty() } }
        for (title in listOf("Продолжить просмотр", "Зимний сад", "Новинки", "Фильмы", "Сериалы", "Мультфильмы", "Тихая гавань", "Долгая дорога")) {
            compose.onAllNodesWithText(title).onFirst().assertExists()
        }
        assertEquals(listOf("Долгая дорога"), titles(Category.SERIES))

        // Focusing a card near the end of the MOVIES row asks for its page 2.
        compose.onNodeWithText("Тихая гавань").performSemanticsAction(SemanticsActions.RequestFocus)
        compose.waitUntil(10_000) { rowStates[Category.MOVIES]?.page == 2 }
        // Page 2's items are appended after page 1's, in server order.
        assertEquals(listOf("Северный ветер", "Тихая гавань", "Лиса и луна", "Закрытый показ"), titles(Category.MOVIES))
    }

    @Test
    fun aFailedRowOffersRetryThatReloadsPageOne() {
        // Binding port 0 and closing at once yields a free port with nothing listening, so the
        // request of every row fails to connect.
        val deadPort = ServerSocket(0).use { it.localPort }
        // Held in snapshot state, so assigning a new client recomposes CatalogScreen with it.
        var client by mutableStateOf(WelmevexClient("http://127.0.0.1:$deadPort", SessionCookieJar()))
        compose.setContent {
            Kin4ikTheme { CatalogScreen(client, rowStates = rowStates, onMovieClick = {}) }
        }
        compose.waitUntil(10_000) { CATALOG_CATEGORY_ORDER.all { rowStates[it]?.error != null } }
        compose.onAllNodesWithText("Повторить", substring = true).onFirst().assertExists()

        // Pointing at the live site before clicking Retry lets that retry succeed; the row then
        // restarts at page 1.
        client = WelmevexClient(site.baseUrl, SessionCookieJar())
        compose.onAllNodesWithText("Повторить", substring = true).onFirst().performClick()
        compose.waitUntil(10_000) { titles(Category.NEW).isNotEmpty() }
        assertEquals(1, rowStates[Category.NEW]?.page)
        compose.onAllNodesWithText("Северный ветер").onFirst().assertExists()
    }

    @Test
    fun leavingWhileARowsNextPageLoadsLeavesNoErrorOnThatRow() {
        // This server holds every request until the catalog has been left, then answers it.
        val slow = ServerSocket(0)
        val asked = CountDownLatch(1)
        val left = CountDownLatch(1)
        // Accept loop, which ends when accept throws after slow is closed; each connection gets
        // its own daemon thread.
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { slow.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    socket.use {
                        val request = it.getInputStream().bufferedReader()
                        // Reads the request headers up to the blank line (or end of stream), then
                        // signals that the request arrived and blocks until the test has left the
                        // catalog.
                        while (!request.readLine().isNullOrEmpty()) Unit
                        asked.countDown()
                        left.await()
                        // An empty 200 answer, sent only after the catalog is gone.
                        it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                    }
                }
            }
        }
        var client by mutableStateOf(WelmevexClient(site.baseUrl, SessionCookieJar()))
        var shown by mutableStateOf(true)
        compose.setContent {
            Kin4ikTheme { if (shown) CatalogScreen(client, rowStates = rowStates, onMovieClick = {}) }
        }
        compose.waitUntil(10_000) { CATALOG_CATEGORY_ORDER.all { titles(it).isNotEmpty() } }
        // Only requests made from now on go to the holding server.
        client = WelmevexClient("http://127.0.0.1:${slow.localPort}", SessionCookieJar())
        compose.onNodeWithText("Тихая гавань").performSemanticsAction(SemanticsActions.RequestFocus)
        assertTrue(asked.await(10, TimeUnit.SECONDS))

        // Removes CatalogScreen while its request is still held; waitForIdle lets that removal
        // take effect before the answer is released.
        shown = false
        compose.waitForIdle()
        left.countDown()
        // The held load must still end with loading cleared, even though its screen is gone.
        compose.waitUntil(10_000) { rowStates[Category.MOVIES]?.isLoading == false }
        slow.close()
        client = WelmevexClient(site.baseUrl, SessionCookieJar())
        shown = true
        compose.waitForIdle()
        // Coming back shows the row without an error and without any Retry button.
        assertNull(rowStates[Category.MOVIES]?.error)
        compose.onAllNodesWithText("Повторить", substring = true).assertCountEquals(0)
    }

    @Test
    fun touchCatalogShowsChipsAGridAndLoadsMore() {
        // A 400 dp touch layout, provided locally, overrides the television configuration for this
        // composition.
        val touch = resolveAdaptiveLayout(400.dp, isTelevision = false, hasTouchscreen = true, isTouch = true)
        compose.setContent {
            CompositionLocalProvider(LocalAdaptiveLayout provides touch) {
                Kin4ikTheme { CatalogScreen(WelmevexClient(site.baseUrl, SessionCookieJar()), rowStates = rowStates, onMovieClick = {}) }
            }
        }
        compose.waitUntil(10_000) { titles(Category.NEW).isNotEmpty() }
        compose.onNodeWithText("Лиса и луна").assertExists()

        // The load-more button fetches page 2 of the category shown, NEW.
        compose.onNodeWithText("Показать еще").performClick()
        compose.waitUntil(10_000) { rowStates[Category.NEW]?.page == 2 }
        compose.onNodeWithText("Долгая дорога").assertExists()

        compose.onNodeWithText("Сериалы").performClick()
        compose.waitUntil(10_000) { titles(Category.SERIES).isNotEmpty() }
        compose.onNodeWithText("Долгая дорога").assertExists()
    }

    @Test
    fun returningRestoresFocusToTheSavedCard() {
        val anchors = CatalogAnchorHolder()
        var returnToken by mutableStateOf(0)
        compose.setContent {
            Kin4ikTheme {
                CatalogScreen(
                    WelmevexClient(site.baseUrl, SessionCookieJar()), rowStates = rowStates, anchorHolder = anchors,
                    returnToken = returnToken, onMovieClick = {},
                )
            }
        }
        compose.waitUntil(10_000) { CATALOG_CATEGORY_ORDER.all { titles(it).isNotEmpty() } }
        compose.onNodeWithText("Тихая гавань").performSemanticsAction(SemanticsActions.RequestFocus)
        // Moving focus to another card makes the restore below observable.
        compose.onAllNodesWithText("Лиса и луна").onFirst().performSemanticsAction(SemanticsActions.RequestFocus)
        compose.onNodeWithText("Тихая гавань").assertIsNotFocused()

        // Saves an anchor naming the MOVIES row, its item at index 1 by key, and that index, as if
        // the user had left from that card.
        anchors.update(CatalogFocusAnchor(Category.MOVIES.name, catalogItemKey(rowStates[Category.MOVIES]!!.items[1]), 1))
        // A new returnToken is what makes the screen restore focus from the anchor.
        returnToken = 1
        compose.waitUntil(10_000) {
            // A combined matcher, since the same title can appear on more than one node.
            compose.onAllNodes(hasText("Тихая гавань") and isFocused()).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun theShownBackdropIsNotLoadedAgainWhenItCommitsOrTheNextPosterLoads() {
        val requested = mutableListOf<Any>()
        // The interceptor records each request's data and answers with a red drawable from memory,
        // so nothing goes to the network and every load is counted.
        Coil.setImageLoader(
            ImageLoader.Builder(ApplicationProvider.getApplicationContext()).components {
                add(object : Interceptor {
                    override suspend fun intercept(chain: Interceptor.Chain) = chain.request.let { request ->
                        requested += request.data
                        SuccessResult(ColorDrawable(Color.RED), request, DataSource.MEMORY)
                    }
                })
            }.build(),
        )
        try {
            var poster by mutableStateOf("https://img.test/a.jpg")
            compose.setContent { Kin4ikTheme { CatalogBackdrop(poster) } }
            compose.waitUntil(10_000) { requested.isNotEmpty() }
            compose.waitForIdle()
            // Changing the poster inside a mutable snapshot applies it as one committed change.
            Snapshot.withMutableSnapshot { poster = "https://img.test/b.jpg" }
            compose.waitUntil(10_000) { requested.size > 1 }
            compose.waitForIdle()
            // Exactly two requests: a is not requested again when b commits, and b is requested
            // only once.
            assertEquals(listOf("https://img.test/a.jpg", "https://img.test/b.jpg"), requested)
        } finally {
            // Restores the default image loader so later tests don't see the interceptor.
            Coil.reset()
        }
    }
}
