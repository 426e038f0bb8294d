/*
 * Checks the SharedPreferences favorites and continue-watching stores on their own: list caps,
 * newest-first ordering, matching by article and persistence. Stores are re-created over the same
 * context partway through, so the assertions read what was saved to preferences and not what one
 * instance holds in memory.
 */
package com.welmevex.tv.data.library

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The SharedPreferences store family, which AppContainer uses when it is given a session override. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocalLibraryStoresTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun favoritesKeepOneEntryPerArticleNewestFirstAndAtMostFifty() {
        val favorites = SharedPrefsFavoritesStore(context)
        for (id in 1..51) favorites.add(MediaRef("/$id-film.html", "Film $id"))
        // The full URL is the same article as /51-film.html, so it stays one entry at the front.
        // The cap of 50 leaves films 2 to 51 after dropping film 1.
        favorites.add(MediaRef("https://02.4k-film.lol/51-film.html", "Film 51"))
        val listed = SharedPrefsFavoritesStore(context).list()
        assertEquals(50, listed.size)
        assertEquals(listOf("51", "50"), listed.take(2).map { it.id })
        assertTrue(favorites.contains("https://02.4k-film.lol/20-film.html"))
        assertFalse(favorites.contains("/1-film.html"))
        assertFalse(favorites.toggle(MediaRef("/20-film.html", "Film 20")))
        assertFalse(SharedPrefsFavoritesStore(context).contains("/20-film.html"))
    }

    @Test
    fun continueWatchingKeepsTheLatestEpisodeOfATitle() {
        // maxItems = 2 keeps only the two newest entries, and the sleeps give each upsert a later
        // timestamp.
        val history = SharedPrefsContinueWatchingStore(context, maxItems = 2)
        history.upsert(MediaRef("/7-show.html#s1e1", "Show", pageUrl = "/7-show.html#s1e1"), 5_000L)
        Thread.sleep(3)
        history.upsert(MediaRef("/8-film.html", "Film"), 5_000L)
        Thread.sleep(3)
        // Episode 2 of show 7 replaces episode 1 even though the pageUrl values differ by
        // fragment. Adding film 9 then makes the cap drop film 8.
        history.upsert(MediaRef("/7-show.html#s1e2", "Show", pageUrl = "/7-show.html#s1e2"), 7_000L)
        Thread.sleep(3)
        history.upsert(MediaRef("/9-film.html", "Film 9"), 1_000L)
        assertEquals(listOf("/9-film.html", "/7-show.html#s1e2"), history.list().map { it.media.id })
        // Removing by the old episode id also removes the entry that replaced it.
        history.remove("/7-show.html#s1e1")
        assertEquals(listOf("/9-film.html"), history.list().map { it.media.id })
    }
}
