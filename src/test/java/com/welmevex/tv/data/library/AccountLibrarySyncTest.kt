/*
 * Tests the account-synced library against the account server from AccountStandInFixture:
 * favorites, continue-watching history, resume positions, episode marks, snapshot paging,
 * conflicts, offline changes and imports from local stores. The server's handler copies each
 * library request body into requests and answers from LibrarySyncStand. That stand returns at most
 * two operations per page and expires snapshots after 1000 ms of its own clock, which the now
 * field drives. Each test activates the AccountLibraryCoordinator for the signed-in user and
 * writes through Synced stores built over it. It then polls with eventually until the server
 * records, syncStatus or hasProblems show the expected outcome, since syncing runs in the
 * background.
 */
package com.welmevex.tv.data.library

import com.welmevex.stubs.account.AccountServerStandIn
import com.welmevex.stubs.account.LibrarySyncStand
import com.welmevex.tv.account.AccountStandInFixture
import com.welmevex.tv.data.library.sync.AccountLibraryCoordinator
import com.welmevex.tv.data.library.sync.SyncedContinueWatchingStore
import com.welmevex.tv.data.library.sync.SyncedFavoritesStore
import com.welmevex.tv.data.library.sync.SyncedEpisodeWatchStore
import com.welmevex.tv.data.library.sync.SyncedResumeStore
import com.welmevex.tv.data.library.sync.playbackBoundStores
import com.welmevex.tv.data.resume.episodeResumeKey
import com.welmevex.tv.data.resume.saveEpisodeResumePosition
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountLibrarySyncTest {
    private val fixture = AccountStandInFixture()
    /**
     * The stand reads this clock, and tests advance it by hand, so snapshot expiry depends only on
     * this value and not on wall time.
     */
    private var now = 0L
    private val stand = LibrarySyncStand(maxPage = 2, snapshotTtlMs = 1_000, clock = { now })
    /**
     * Filled by the server handler and read by the test, and both sides lock the list.
     */
    private val requests = mutableListOf<JSONObject>()
    private val library = AccountLibraryCoordinator(fixture.context)
    private val user = AccountServerStandIn.USER_ID

    /**
     * Installed before any test activates the library, so even the first sync request is recorded.
     */
    init {
        fixture.server.libraryHandler = { userId, body ->
            synchronized(requests) { requests += body }
            stand.reply(userId, body)
        }
    }

    @After
    fun tearDown() {
        library.close()
        fixture.server.stop()
    }

    /**
     * Sign-in comes first because activate takes the server origin, the user id and the fixture's
     * repository.
     */
    private fun activate() {
        fixture.signIn()
        library.activate(fixture.server.origin, user, fixture.repository())
    }

    /**
     * Polls every 20 ms for up to 15 s and fails with the given label on timeout.
     */
    private fun eventually(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out: $what" }
            Thread.sleep(20)
        }
    }

    /**
     * A copy taken under the lock, so callers can index into it while more requests arrive.
     */
    private fun sent(): List<JSONObject> = synchronized(requests) { requests.toList() }

    /** Another device adds favorites straight through the stand-in. */
    private fun otherDeviceAdds(vararg ids: Int) {
        // Each operation has its own operationId and names its target by the dle namespace, dleId
        // and page path; the batch is sent with cursor 0.
        val ops = JSONArray()
        ids.forEach { id ->
            ops.put(
                JSONObject().put("operationId", "other-$id").put("kind", "favorite.add").put("title", "Film $id")
                    .put("target", JSONObject().put("namespace", "dle").put("dleId", "$id").put("pagePath", "/$id-film.html")),
            )
        }
        // Calls the stand directly, so these requests skip the handler and never appear in
        // requests.
        assertEquals(200, stand.reply(user, JSONObject().put("protocolVersion", 1).put("cursor", 0).put("operations", ops)).status)
    }

    /**
     * Server records are keyed by kind and target, for example favorite|dle:i:123 for the page
     * /123-film.html.
     */
    private fun serverFavorite(id: Int) = stand.records(user)["favorite|dle:i:$id"]

    @Test
    fun favoriteAddAndRemoveRoundTripThroughTheStandIn() {
        activate()
        val favorites = SyncedFavoritesStore(library)
        // The favorite is added by relative path, yet contains with a full URL still matches, so
        // matching ignores the scheme and host.
        favorites.add(MediaRef("/123-film.html", "Фильм", "https://02.4k-film.lol/p/123.jpg"))
        assertTrue(favorites.contains("https://02.4k-film.lol/123-film.html"))
        eventually("server favorite") { serverFavorite(123)?.optBoolean("present") == true }
        assertEquals("Фильм", serverFavorite(123)!!.getString("title"))

        // toggle on a present favorite removes it and returns false.
        assertFalse(favorites.toggle(MediaRef("/123-film.html", "Фильм")))
        eventually("server removal") { serverFavorite(123)?.optBoolean("present") == false }
        eventually("outbox drained") { library.syncStatus.value == "Синхронизировано" && favorites.list().isEmpty() }
        assertFalse(library.hasProblems.value)
    }

    @Test
    fun continueWatchingKeepsOneEntryPerTitleNewestFirstAndAtMostTwenty() {
        activate()
        val history = SyncedContinueWatchingStore(library)
        // 21 titles with a 3 ms sleep between them, so each gets a later timestamp and the order
        // is fixed.
        for (id in 1..21) {
            history.upsert(MediaRef("/$id-title.html", "Title $id"), positionMs = 60_000L, durationMs = 600_000L)
            Thread.sleep(3)
        }
        // A later episode of title 5 shares its pageUrl, so it replaces the earlier entry and
        // moves to the front.
        history.upsert(MediaRef("/5-title.html#s1e2", "Title 5", pageUrl = "/5-title.html"), 1_000L, 600_000L)

        val listed = history.list()
        // 22 upserts over 21 titles with a cap of 20 drop the oldest, title 1. Title 5 then
        // appears once, as its episode entry.
        assertEquals(20, listed.size)
        assertEquals(listOf("/5-title.html#s1e2", "/21-title.html", "/20-title.html"), listed.take(3).map { it.media.id })
        assertEquals(1, listed.count { it.media.pageUrl == "/5-title.html" })
        assertFalse(listed.any { it.media.pageUrl == "/1-title.html" })
    }

    @Test
    fun episodeResumePositionIsSavedAndReadBackByItsKey() {
        activate()
        val resume = SyncedResumeStore(library)
        // The key is built from page path, season and episode, so season 2 episode 6 is a separate
        // key with no value.
        saveEpisodeResumePosition(resume, "/77-show.html", season = 2, episode = 5, positionMs = 42_000L)
        assertEquals(42_000L, resume.load(episodeResumeKey("/77-show.html", 2, 5)))
        assertNull(resume.load(episodeResumeKey("/77-show.html", 2, 6)))
        resume.clear(episodeResumeKey("/77-show.html", 2, 5))
        assertNull(resume.load(episodeResumeKey("/77-show.html", 2, 5)))
    }

    @Test
    fun firstSyncPagesASnapshotThenGoesIncremental() {
        // Five favorites are on the server before activation, so the first sync must fetch them as
        // a snapshot.
        otherDeviceAdds(1, 2, 3, 4, 5)
        activate()
        val favorites = SyncedFavoritesStore(library)
        eventually("snapshot applied") { favorites.list().size == 5 }
        val snapshot = sent().take(3)
        // The first request has neither cursor nor token. The next two ask for pages after
        // positions 1 and 3, which is two items per page (0–1, 2–3, then 4), and both reuse one
        // token.
        assertFalse(snapshot[0].has("cursor") || snapshot[0].has("snapshotToken"))
        assertEquals(listOf(1, 3), snapshot.drop(1).map { it.getInt("snapshotAfter") })
        assertEquals(1, snapshot.drop(1).map { it.getString("snapshotToken") }.distinct().size)

        otherDeviceAdds(6, 7, 8)
        // The three new remote items must arrive through the cursor path, with no snapshot token.
        library.requestSync()
        eventually("incremental changes, paged") { favorites.list().size == 8 }
        assertTrue(sent().last().has("cursor"))
        assertFalse(sent().last().has("snapshotToken"))
    }

    @Test
    fun aStaleExpectedRevisionComesBackAsAConflict() {
        activate()
        eventually("first sync") { library.syncStatus.value == "Синхронизировано" }
        // The remote add lands after this device's first sync, so the local add of the same film
        // carries an outdated expected revision.
        otherDeviceAdds(9)
        SyncedFavoritesStore(library).add(MediaRef("/9-film.html", "Film 9"))
        eventually("conflict") { library.hasProblems.value }
        assertEquals("Конфликт синхронизации", library.syncStatus.value)
    }

    @Test
    fun anExpiredSnapshotResetsTheCursorAndStartsOver() {
        otherDeviceAdds(1, 2, 3, 4, 5)
        // delayed makes the clock jump only once, so the restarted snapshot does not expire again.
        var delayed = false
        fixture.server.libraryHandler = { userId, body ->
            synchronized(requests) { requests += body }
            // The second page comes after the snapshot has expired, once.
            if (body.has("snapshotToken") && !delayed) {
                delayed = true
                // 5000 ms is past the 1000 ms snapshot lifetime, so the token sent with this page
                // has expired.
                now += 5_000
            }
            stand.reply(userId, body)
        }
        activate()
        val favorites = SyncedFavoritesStore(library)
        eventually("snapshot after reset") { favorites.list().size == 5 }
        // Request 0 starts the snapshot and request 1 carries the expired token. Request 2 must
        // start over with neither cursor nor token.
        val afterExpiry = sent()[2]
        assertFalse(afterExpiry.has("cursor") || afterExpiry.has("snapshotToken"))
    }

    @Test
    fun clearingHistoryEmptiesItHereAndOnTheServerAndBlocksPlaybackWrites() {
        activate()
        val history = SyncedContinueWatchingStore(library)
        history.upsert(MediaRef("/1-title.html", "Title 1"), 60_000L, 600_000L, completed = true)
        // An episode entry with zero position and duration still counts, since two progress
        // records are expected on the server.
        history.upsert(MediaRef("/2-title.html#s1e1", "Title 2", pageUrl = "/2-title.html"), 0L, 0L, completed = true)
        eventually("progress on server") { stand.records(user).keys.count { it.startsWith("progress|") } == 2 }

        history.clear()
        assertTrue(history.list().isEmpty())
        eventually("clear on server") { stand.records(user).keys.none { it.startsWith("progress|") } }
        eventually("clear confirmed") { library.syncStatus.value == "Синхронизировано" && !library.hasProblems.value }
        assertTrue(history.list().isEmpty())

        // After a clear, plain writes are ignored. Only a write wrapped in
        // persistPlaybackIfAllowed with a token from beginExplicitPlayback is stored.
        history.upsert(MediaRef("/3-title.html", "Title 3"), 60_000L, 600_000L)
        assertTrue(history.list().isEmpty())
        val token = library.beginExplicitPlayback()
        library.persistPlaybackIfAllowed(token) { history.upsert(MediaRef("/3-title.html", "Title 3"), 60_000L, 600_000L) }
        assertEquals(listOf("/3-title.html"), history.list().map { it.media.id })
    }

    @Test
    fun playerWritesCountOnlyForTheLatestPlaybackEntry() {
        activate()
        val history = SyncedContinueWatchingStore(library)
        // Bundles the three stores so every write goes through persistPlaybackIfAllowed with the
        // given token.
        fun storesFor(token: String?) = playbackBoundStores(
            SyncedResumeStore(library), history, SyncedEpisodeWatchStore(library),
            writeIfAllowed = { action -> library.persistPlaybackIfAllowed(token, action) },
        )
        val first = library.beginExplicitPlayback()
        val stale = storesFor(first)
        stale.resume.save("/4-title.html", 30_000L)
        stale.history.upsert(MediaRef("/4-title.html", "Title 4"), 30_000L, 600_000L)
        assertEquals(30_000L, stale.resume.load("/4-title.html"))

        // Once the first entry is finished, writes through its stores are dropped, so the 90 s
        // position never replaces 30 s.
        library.finishPlaybackForEntry(first)
        stale.resume.save("/4-title.html", 90_000L)
        val current = storesFor(library.beginExplicitPlayback())
        current.episodes.markSelected("/8-show.html", EpisodeId(1, 3))
        assertEquals(30_000L, current.resume.load("/4-title.html"))
        assertEquals(EpisodeId(1, 3), current.episodes.lastSelected("/8-show.html"))
        // The episode mark made through the current stores also adds a history entry, which comes
        // first.
        assertEquals(listOf("/8-show.html#s1e3", "/4-title.html"), history.list().map { it.media.id })
    }

    @Test
    fun listsKeptBeforeSignInAreImportedOnceAfterTheFirstSync() {
        // Local SharedPrefs stores are written before activation. Activation imports them, and
        // they reach the server.
        SharedPrefsFavoritesStore(fixture.context).add(MediaRef("/31-film.html", "Film 31"))
        SharedPrefsEpisodeWatchStore(fixture.context).markCompleted("/32-show.html", EpisodeId(1, 4))
        activate()
        eventually("import on server") { serverFavorite(31)?.optBoolean("present") == true }
        eventually("episode on server") { stand.records(user)["episode|dle:i:32:s1e4"]?.optBoolean("watched") == true }
        assertEquals(setOf(EpisodeId(1, 4)), SyncedEpisodeWatchStore(library).completed("/32-show.html"))
        // The import already ran, so a second call imports nothing.
        assertEquals(0, library.importLegacy())
    }

    @Test
    fun discardingUnconfirmedChangesArchivesThemAndReloadsFromTheServer() {
        otherDeviceAdds(1)
        activate()
        val favorites = SyncedFavoritesStore(library)
        eventually("first sync") { favorites.list().size == 1 }
        // From here every library request fails with 503, so both changes stay unconfirmed and the
        // status turns to offline.
        fixture.server.libraryHandler = { _, _ -> AccountServerStandIn.Reply.error(503, "unavailable") }
        favorites.add(MediaRef("/2-film.html", "Film 2"))
        favorites.remove("/1-film.html")
        eventually("offline") { library.syncStatus.value.startsWith("Офлайн") }

        // The add and the remove are both counted as discarded and archived to a
        // library-unconfirmed- file in filesDir.
        assertEquals(2, library.discardUnconfirmedChanges())
        assertTrue(fixture.context.filesDir.list()!!.any { it.startsWith("library-unconfirmed-") })
        // Back on the stand, a sync reloads the server state: film 1 returns and film 2 never
        // reached the server.
        fixture.server.libraryHandler = stand::reply
        library.requestSync()
        eventually("reloaded") { library.syncStatus.value == "Синхронизировано" }
        assertEquals(listOf("/1-film.html"), favorites.list().map { it.pageUrl })
        assertEquals(null, serverFavorite(2))
    }

    @Test
    fun aRememberedPosterFillsAFavoriteSavedWithoutOne() {
        activate()
        val favorites = SyncedFavoritesStore(library)
        favorites.add(MediaRef("/44-film.html", "Film 44"))
        // The poster is matched by full page URL although the favorite was saved by relative path.
        // It then fills the list entry and is synced.
        library.rememberPosters(listOf("https://02.4k-film.lol/44-film.html" to "https://02.4k-film.lol/p/44.jpg"))
        assertEquals("https://02.4k-film.lol/p/44.jpg", favorites.list().single().posterUrl)
        eventually("poster on server") { serverFavorite(44)?.optString("posterUrl") == "https://02.4k-film.lol/p/44.jpg" }
    }
}
