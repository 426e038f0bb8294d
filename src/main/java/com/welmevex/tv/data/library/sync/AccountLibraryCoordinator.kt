/*
 * Keeps a per-account library of favorites, watch progress, episode selections and watched
 * episodes in a local database, and pushes every local change to the server through an ordered
 * outbox of JSON operations. Public mutators write the local record and its outbox operation in
 * one transaction under `lock`, refresh the exposed flows, and then wake a single worker
 * coroutine. That worker builds a request from the outbox and cursor, sends it without holding
 * `lock`, and applies the response back under `lock`. A `generation` counter, bumped whenever the
 * active scope changes, lets `isCurrent` drop any pass that began under an older scope. Playback
 * progress is throttled per session, and clearing history blocks playback writes until a new
 * explicit playback begins.
 */
package com.welmevex.tv.data.library.sync

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import android.util.AtomicFile
import com.welmevex.tv.account.AccountApiException
import com.welmevex.tv.account.AccountRepository
import com.welmevex.tv.data.library.ContinueWatchingEntry
import com.welmevex.tv.data.library.EpisodeId
import com.welmevex.tv.data.library.LibraryPosterIndex
import com.welmevex.tv.data.library.MediaRef
import com.welmevex.tv.data.util.UrlUtils
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/** Keeps the account-scoped library in a local database and syncs it with the server through an outbox. */
class AccountLibraryCoordinator(context: Context) : AutoCloseable {
    /**
     * The application context is stored rather than the caller's, because the coordinator holds it
     * for its whole life and reads preferences and private files through it.
     */
    private val context = context.applicationContext
    internal val database = ScopedLibraryDatabase(this.context)
    internal val posterIndex = LibraryPosterIndex(this.context)
    /**
     * Recomputed from each sync response in applyResponse. While false, nextReadyPending holds
     * back poster.update operations and no new ones are queued.
     */
    private var posterMetadataSupported = false
    /**
     * Once set by a rejected poster upload, this overrides the server's support flag until
     * activate or deactivate resets it.
     */
    private var posterMetadataRejected = false
    /**
     * Holds the "type:key:poster" keys already queued as poster.update in this scope, so repeated
     * sync passes queue each upload only once. It is emptied whenever poster support is lost or
     * the scope changes.
     */
    private val posterUploads = mutableSetOf<String>()
    /**
     * Monitor that guards every mutable field here and all database access. JVM monitors are
     * reentrant, so methods that already hold it can call mutate or reloadViews.
     */
    internal val lock = Any()
    private val workerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Conflated, so any number of requestSync calls made while a pass runs collapse into one more
     * pass.
     */
    private val triggers = Channel<Unit>(Channel.CONFLATED)
    /**
     * Allows only one sync pass at a time. It stays held across the network call, while `lock` is
     * taken only briefly around each database step.
     */
    private val networkMutex = Mutex()
    private val connectivityManager =
        this.context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    /**
     * Each newly available default network triggers a sync, so changes queued while offline go out
     * without waiting for user action.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = requestSync()
    }
    private var networkRegistered = false
    private var scopeId: String? = null
    private var currentContext: Any? = null
    private var repository: AccountRepository? = null
    /**
     * Bumped by activate, deactivate and discardUnconfirmedChanges. A sync pass captures the
     * value, and isCurrent rejects its work once the counter has moved on.
     */
    private var generation = 0L
    private var closed = false
    /**
     * Random token handed out by beginExplicitPlayback. Only the holder of the current token may
     * persist or finish playback state.
     */
    private var playbackEntryToken: String? = null
    /**
     * One open playback session per full target key, holding its session id, event sequence and
     * the earliest time its next progress event may be sent.
     */
    internal val activePlayback = mutableMapOf<String, Playback>()
    /**
     * Deferred sync jobs per full target key, used to flush throttled progress once its delivery
     * deadline passes.
     */
    internal val progressSyncJobs = mutableMapOf<String, Job>()

    private val favoritesMutable = MutableStateFlow<List<MediaRef>>(emptyList())
    val favorites: StateFlow<List<MediaRef>> = favoritesMutable.asStateFlow()
    private val historyMutable = MutableStateFlow(0)
    /**
     * A counter rather than the history itself: each reloadViews bumps it so that observers call
     * historyList again.
     */
    val historyVersion: StateFlow<Int> = historyMutable.asStateFlow()
    private val problemsMutable = MutableStateFlow(false)
    val hasProblems: StateFlow<Boolean> = problemsMutable.asStateFlow()
    private val statusMutable = MutableStateFlow("Не подключено")
    val syncStatus: StateFlow<String> = statusMutable.asStateFlow()

    init {
        // Single worker loop: each trigger runs at most one synchronize pass, and the loop ends
        // when close closes the channel.
        workerScope.launch {
            for (ignored in triggers) {
                networkMutex.withLock {
                    // The repository, scope, context and generation are read together under
                    // `lock`, so the pass works on one consistent scope. If any of them is
                    // missing, the trigger is dropped.
                    val request = synchronized(lock) {
                        val repo = repository
                        val id = scopeId
                        val ctx = currentContext
                        if (repo == null || id == null || ctx == null) null
                        else SyncRequest(repo, id, ctx, generation)
                    } ?: return@withLock
                    try {
                        synchronize(request.repository, request.scopeId, request.context, request.epoch)
                    } catch (_: CancellationException) {
                    } catch (error: Exception) {
                        // Errors are reported only if the scope that failed is still the current
                        // one. A failure from a scope that has since been replaced is ignored.
                        synchronized(lock) {
                            if (isCurrent(request.scopeId, request.context, request.epoch)) {
                                // A 410 with this code means the server no longer holds the paged
                                // snapshot. Resetting the cursor and queueing another pass starts
                                // a fresh snapshot. The offline status below is still set for this
                                // failure and for every other one.
                                if (error is AccountApiException && error.status == 410 &&
                                    error.code == "library_snapshot_expired"
                                ) {
                                    database.tx { database.resetCursor(it, request.scopeId) }
                                    requestSync()
                                }
                                statusMutable.value = "Офлайн: изменения сохранены"
                            }
                        }
                    }
                }
            }
        }
        // Registration can throw, for example without the network-state permission.
        // `networkRegistered` is set only on success, so close unregisters only a callback that
        // was actually registered.
        runCatching {
            connectivityManager?.let {
                it.registerDefaultNetworkCallback(networkCallback)
                networkRegistered = true
            }
        }
    }

    /**
     * Makes the scope derived from endpoint and userId the active one. Blank arguments throw, and
     * a repository with no library session context leaves the current state untouched.
     */
    fun activate(endpoint: String, userId: String, repo: AccountRepository) {
        require(userId.isNotBlank() && endpoint.isNotBlank())
        val accountContext = repo.librarySessionContext() ?: return
        val id = hashScope(endpoint, userId)
        synchronized(lock) {
            if (closed) return
            // Re-activating the same scope with an equal context and the same repository instance
            // only requests a sync. The generation is kept, so an in-flight pass stays valid.
            if (id == scopeId && accountContext == currentContext && repository === repo) {
                requestSync()
                return
            }
            // Any other change starts a new generation and resets the per-scope poster flags and
            // playback sessions before the local views are reloaded.
            generation += 1
            scopeId = id
            currentContext = accountContext
            repository = repo
            posterMetadataSupported = false
            posterMetadataRejected = false
            posterUploads.clear()
            clearPlaybackSessions()
            // Poster backfill is best effort. A failure there must not stop the scope from
            // activating.
            runCatching { backfillPosters(id) }
            reloadViews()
            statusMutable.value = "Локальная библиотека"
        }
        requestSync()
    }

    /**
     * Also called from close after `closed` is set, so it does not check `closed`. It leaves the
     * database untouched and only detaches the in-memory state and flows.
     */
    fun deactivate() {
        synchronized(lock) {
            generation += 1
            scopeId = null
            currentContext = null
            repository = null
            posterMetadataSupported = false
            posterMetadataRejected = false
            posterUploads.clear()
            clearPlaybackSessions()
            favoritesMutable.value = emptyList()
            historyMutable.value += 1
            problemsMutable.value = false
            statusMutable.value = "Не подключено"
        }
    }

    /** Archives unconfirmed local changes to a file and discards them. */
    fun discardUnconfirmedChanges(): Int {
        val result = synchronized(lock) {
            val id = scopeId ?: return 0
            // The outbox is read in sequence order, so the archive keeps the order in which the
            // changes were made. Each body is stored as parsed JSON under "operation".
            val snapshot = database.tx { db ->
                val array = JSONArray()
                db.rawQuery(
                    "SELECT operation_id,kind,record_type,target_key,body FROM outbox\n" +
                        "WHERE scope=? ORDER BY sequence",
                    arrayOf(id),
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        array.put(
                            JSONObject()
                                .put("operationId", cursor.getString(0))
                                .put("kind", cursor.getString(1))
                                .put("recordType", cursor.getString(2))
                                .put("targetKey", cursor.getString(3))
                                .put("operation", JSONObject(cursor.getString(4))),
                        )
                    }
                }
                array to array.length()
            }
            // With nothing queued, no file is written and nothing is reset.
            if (snapshot.first.length() == 0) return 0
            val recovery = context.getFileStreamPath(
                "library-unconfirmed-$id-${System.currentTimeMillis()}.json",
            )
            // Written through AtomicFile. If the write throws, failWrite removes the partial file
            // and the exception propagates before any outbox row is deleted, so no change is lost
            // without an archive.
            val atomic = AtomicFile(recovery)
            val stream = atomic.startWrite()
            try {
                stream.write(snapshot.first.toString().toByteArray(Charsets.UTF_8))
                atomic.finishWrite(stream)
            } catch (error: Exception) {
                atomic.failWrite(stream)
                throw error
            }
            // A new generation makes any sync pass already in flight drop its response instead of
            // applying it to the reset state.
            generation += 1
            clearPlaybackSessions()
            database.tx { db ->
                db.delete("outbox", "scope=?", arrayOf(id))
                // The clear revision goes back to 0 and the snapshot state is cleared, so the next
                // pass reconciles from the start.
                db.update(
                    "cursors",
                    ContentValues().apply {
                        put("server_cursor", 0)
                        put("clear_revision", 0)
                        putNull("snapshot_token")
                        put("snapshot_after", -1)
                    },
                    "scope=?",
                    arrayOf(id),
                )
                // Records go back to the server's state (those it never had go), resume rows and
                // the staged snapshot go, and the cursor is dropped so a fresh snapshot follows.
                DiscardScopeChanges(id, this)(db)
            }
            reloadViews()
            statusMutable.value = "Сверка с сервером"
            // The count of archived operations, which equals the number of outbox rows deleted for
            // this scope.
            snapshot.second
        }
        requestSync()
        return result
    }

    override fun close() {
        synchronized(lock) {
            if (closed) return
            // Final progress events are queued while the scope is still set. deactivate below then
            // clears it.
            finishPlayback()
            closed = true
            deactivate()
        }
        // Closing the channel ends the worker's for-loop. Cancelling the scope also stops deferred
        // progress jobs and any pass in flight.
        triggers.close()
        workerScope.cancel()
        if (networkRegistered) runCatching { connectivityManager?.unregisterNetworkCallback(networkCallback) }
        // The database is closed under `lock`, so no method that is still inside a transaction can
        // race with the close.
        synchronized(lock) { database.close() }
    }

    /**
     * trySend on a conflated channel never suspends or fails while the channel is open. Calling
     * this after close does nothing.
     */
    fun requestSync() {
        synchronized(lock) {
            if (!closed) triggers.trySend(Unit)
        }
    }

    /**
     * Callers hold `lock`. Cancelling the jobs keeps throttled progress of the old sessions from
     * triggering later syncs, and dropping the token invalidates the current playback entry.
     */
    private fun clearPlaybackSessions() {
        progressSyncJobs.values.forEach { it.cancel() }
        progressSyncJobs.clear()
        activePlayback.clear()
        playbackEntryToken = null
    }

    /**
     * Lifts the playback block that clearHistory or a remote clear sets. It then starts over with
     * no sessions and issues a fresh token, which persistPlaybackIfAllowed and
     * finishPlaybackForEntry compare against. Returns null when no scope is active or after close.
     */
    fun beginExplicitPlayback(): String? = synchronized(lock) {
        val id = scopeId ?: return null
        if (closed) return null
        database.tx { db ->
            database.setPlaybackBlocked(db, id, false)
        }
        clearPlaybackSessions()
        UUID.randomUUID().toString().also { playbackEntryToken = it }
    }

    /**
     * Runs `write` under `lock` only for the current entry token and only while playback is not
     * blocked, so a stale player or one from before a history clear cannot write state.
     */
    fun persistPlaybackIfAllowed(token: String?, write: () -> Unit) {
        synchronized(lock) {
            val id = scopeId ?: return
            if (closed || token == null || token != playbackEntryToken) return
            if (database.tx { db -> database.playbackBlocked(db, id) }) return
            write()
        }
    }

    /**
     * Only the current token finishes playback. The token is dropped even if finishPlayback
     * throws.
     */
    fun finishPlaybackForEntry(token: String?) {
        synchronized(lock) {
            if (token != null && token == playbackEntryToken) {
                try {
                    finishPlayback()
                } finally {
                    playbackEntryToken = null
                }
            }
        }
    }

    /**
     * Besides the local fields, the repository is asked again for its session context. A session
     * that ended inside the repository therefore invalidates the scope even before deactivate
     * runs.
     */
    private fun isCurrent(id: String, accountContext: Any, epoch: Long): Boolean =
        !closed &&
            scopeId == id &&
            currentContext == accountContext &&
            generation == epoch &&
            repository?.librarySessionContext() == accountContext

    private fun hashScope(endpoint: String, user: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest("${endpoint.trimEnd('/')}\n$user".toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * A parsed library target: the JSON sent to the server, a key for the title alone, and a key
     * that adds the season and episode when one is present.
     */
    private data class Target(
        val json: JSONObject,
        val baseKey: String,
        val fullKey: String,
        val path: String?,
        val season: Int?,
        val episode: Int?,
    )

    /**
     * Parses an id and page into a target, or returns null when neither a numeric id nor an
     * acceptable page path can be found. The season and episode come from the id's fragment first,
     * then from the page's.
     */
    private fun target(id: String, page: String): Target? {
        val raw = UrlUtils.contentKey(id)
        val request = UrlUtils.parseSeriesFragment(raw) ?: UrlUtils.parseSeriesFragment(page)
        /**
         * The page (or the id when the page is blank) is normalized and has its fragment and query
         * cut off. It is tried before the raw id's path.
         */
        val normalized = UrlUtils.contentKey(page.ifBlank { id }).substringBefore('#').substringBefore('?')
        val rawPath = UrlUtils.contentKey(id).substringBefore('#').substringBefore('?')
        /**
         * A candidate path must fully match pathPattern and contain no "..", "//" or '%'.
         */
        val path = listOf(normalized, rawPath).firstOrNull {
            pathPattern.matches(it) && !it.contains("..") && !it.contains("//") && !it.contains('%')
        }
        /**
         * For a path such as "/123-name.html", the numeric regex yields dleId "123". Without such
         * a path, a bare id of 1 to 18 digits with no leading zero is used instead.
         */
        val dle = numeric.find(path.orEmpty())?.groupValues?.get(1) ?: rawPath.takeIf {
            it.matches(Regex("[1-9][0-9]{0,17}"))
        }
        if (dle == null && path == null) return null
        val json = JSONObject().put("namespace", "dle")
        dle?.let { json.put("dleId", it) }
        path?.let { json.put("pagePath", it) }
        request?.let {
            json.put("season", it.first)
            json.put("episode", it.second)
        }
        /**
         * A numeric id wins for the key. "/123-name.html#s2e5" gives base key "dle:i:123" and full
         * key "dle:i:123:s2e5", while a path with no leading number gives "dle:p:<path>".
         */
        val baseKey = "dle:" + if (dle != null) "i:$dle" else "p:$path"
        val fullKey = request?.let { (season, episode) -> "$baseKey:s${season}e$episode" } ?: baseKey
        return Target(json, baseKey, fullKey, path, request?.first, request?.second)
    }

    /**
     * Resume rows are keyed by content key rather than by target key. Both the path and the dleId
     * forms are returned, each with the "#sXeY" suffix when an episode is set, so either form of a
     * title reaches its resume row.
     */
    private fun resumeKeys(target: Target): Set<String> {
        val suffix = if (target.season != null) "#s${target.season}e${target.episode}" else ""
        // org.json's optString turns a JSON null into the text "null", which is filtered out here
        // along with blanks.
        return listOfNotNull(target.path, target.json.optString("dleId").takeIf { it.isNotBlank() && it != "null" })
            .map { UrlUtils.contentKey("$it$suffix") }
            .toSet()
    }

    /**
     * Matches a leading "/digits" followed by '-' or '.', as in "/123-name.html" or "/123.html".
     */
    private val numeric = Regex("^/([0-9]+)[-.]")
    /**
     * A page path starting with '/' and an alphanumeric character, up to 181 more allowed
     * characters in total, and ending in .html or .php.
     */
    private val pathPattern = Regex("/[A-Za-z0-9][A-Za-z0-9_./-]{0,180}\\.(html|php)")

    /**
     * Rebuilds a Target from a stored record state by feeding its pagePath (or dleId) and an
     * "#sXeY" fragment back through target. The fragment is added only when both season and
     * episode are positive.
     */
    private fun targetFromState(state: JSONObject): Target? {
        val json = state.optJSONObject("target") ?: return null
        val dle = json.optString("dleId")
        val path = json.optString("pagePath")
        val hash = if (json.optInt("season", 0) > 0 && json.optInt("episode", 0) > 0) {
            "#s${json.optInt("season")}e${json.optInt("episode")}"
        } else ""
        return target("${path.ifBlank { dle }}$hash", path)
    }

    /**
     * Builds a record's local state. The target JSON is deep-copied through a string round trip so
     * that later edits cannot alias the Target's object, titles are capped at 160 characters, and
     * null extras are omitted.
     */
    private fun state(
        target: Target,
        title: String?,
        vararg extra: Pair<String, Any?>,
    ): JSONObject = JSONObject().put("target", JSONObject(target.json.toString())).apply {
        if (!title.isNullOrBlank()) put("title", title.take(160))
        put("localUpdatedAt", System.currentTimeMillis())
        extra.forEach { (name, value) -> if (value != null) put(name, value) }
    }

    /**
     * Builds an outbox operation with a fresh UUID as its id. `rev` becomes expectedRevision, the
     * revision the change is based on, and `clear` becomes observedHistoryClearRevision. Null
     * values are left out.
     */
    private fun op(
        kind: String,
        target: Target?,
        rev: Long?,
        clear: Long?,
        vararg extra: Pair<String, Any?>,
    ) = JSONObject()
        .put("operationId", UUID.randomUUID().toString())
        .put("kind", kind)
        .apply {
            if (target != null) put("target", JSONObject(target.json.toString()))
            if (rev != null) put("expectedRevision", rev)
            if (clear != null) put("observedHistoryClearRevision", clear)
            extra.forEach { (name, value) -> if (value != null) put(name, value) }
        }

    /**
     * Replaces a record's local state while keeping its revision and server copy, and queues the
     * operation in the same transaction, so the record and its outbox row never get out of step.
     * The sync request comes after `lock` is released.
     */
    private fun mutate(type: String, key: String, target: Target, kind: String, content: JSONObject, operation: JSONObject) {
        synchronized(lock) {
            val id = scopeId ?: return
            database.tx { db ->
                val current = database.item(db, id, type, key)
                database.putItem(
                    db, id, type, key,
                    ScopedLibraryDatabase.Item(current?.revision ?: 0L, current?.server, content.toString()),
                )
                database.enqueue(db, id, type, key, kind, operation)
            }
            reloadViews()
        }
        requestSync()
    }

    /**
     * Reads the database directly and, unlike the `favorites` flow, has no 50-item cap. Rows
     * removed locally stay in the table with present=false and are skipped here.
     */
    fun favoriteList(): List<MediaRef> = synchronized(lock) {
        val id = scopeId ?: return emptyList()
        database.tx { db ->
            database.items(db, id, "favorite").mapNotNull { (_, row) ->
                val state = JSONObject(row.local)
                if (!state.optBoolean("present", false)) null else mediaFrom(state)
            }
        }
    }

    /**
     * The MediaRef id is the page (or dleId) plus "#sXeY" when an episode is set. A missing title
     * gets a fixed placeholder, and a missing poster is looked up in the poster index.
     */
    private fun mediaFrom(state: JSONObject): MediaRef {
        val json = state.optJSONObject("target") ?: JSONObject()
        val page = json.optString("pagePath").ifBlank { json.optString("dleId") }
        val season = json.optInt("season", 0)
        val episode = json.optInt("episode", 0)
        val hash = if (season > 0 && episode > 0) "#s${season}e$episode" else ""
        return MediaRef(
            "$page$hash",
            state.optString("title").ifBlank { "Без названия" },
            state.optString("posterUrl").ifBlank {
                posterIndex.lookup(page, json.optString("dleId"), json.optString("pagePath"))
            },
            page,
        )
    }

    /**
     * Views are reloaded and a sync requested only when rememberAll returns true. An empty list
     * returns at once.
     */
    fun rememberPosters(entries: List<Pair<String, String>>) {
        if (entries.isEmpty() || !posterIndex.rememberAll(entries)) return
        synchronized(lock) {
            if (!closed && scopeId != null) reloadViews()
        }
        requestSync()
    }

    /**
     * The poster is remembered even when the ref cannot be parsed. expectedRevision is the locally
     * known revision of the favorite, or 0 for a title never seen before.
     */
    fun addFavorite(ref: MediaRef) {
        posterIndex.remember(ref.pageUrl.ifBlank { ref.id }, ref.posterUrl)
        val parsed = target(ref.id, ref.pageUrl) ?: return
        val rev = synchronized(lock) { scopeId?.let { id -> database.tx { database.item(it, id, "favorite", parsed.baseKey)?.revision ?: 0L } } ?: return }
        mutate(
            "favorite", parsed.baseKey, parsed, "favorite.add",
            state(parsed, ref.title, "present" to true, "posterUrl" to ref.posterUrl),
            op("favorite.add", parsed, rev, null, "title" to ref.title.take(160)),
        )
    }

    /**
     * Removal writes a present=false tombstone instead of deleting the row, so the record stays
     * until the favorite.remove operation is confirmed.
     */
    fun removeFavorite(raw: String) {
        val parsed = target(raw, raw) ?: return
        val rev = synchronized(lock) { scopeId?.let { id -> database.tx { database.item(it, id, "favorite", parsed.baseKey)?.revision ?: 0L } } ?: return }
        mutate(
            "favorite", parsed.baseKey, parsed, "favorite.remove",
            state(parsed, null, "present" to false),
            op("favorite.remove", parsed, rev, null),
        )
    }

    /**
     * Merges progress rows (with a positive position or marked completed) and episode selections.
     * Entries are ordered newest first, one entry is kept per title (the page without its
     * fragment), and at most 20 are returned.
     */
    fun historyList(): List<ContinueWatchingEntry> = synchronized(lock) {
        val id = scopeId ?: return emptyList()
        database.tx { db ->
            val progress = database.items(db, id, "progress").mapNotNull { (_, row) ->
                val state = JSONObject(row.local)
                if (state.optBoolean("removed", false)) return@mapNotNull null
                val media = mediaFrom(state)
                val position = state.optLong("positionMs", 0)
                if (position > 0 || state.optBoolean("completed", false)) {
                    ContinueWatchingEntry(
                        media,
                        position,
                        state.optLong("localUpdatedAt", row.revision * 1000),
                        state.optLong("durationMs", 0),
                        state.optBoolean("completed", false),
                    )
                } else null
            }
            val selections = database.items(db, id, "selection").mapNotNull { (_, row) ->
                val state = JSONObject(row.local)
                val media = mediaFrom(state)
                // A selection is shown only if its media id carries an episode fragment. Removed
                // selections are skipped.
                if (state.optBoolean("removed", false) || !media.id.contains("#s")) null
                else ContinueWatchingEntry(
                    media,
                    0,
                    state.optLong("localUpdatedAt", row.revision * 1_000),
                )
            }
            (progress + selections).sortedByDescending { it.updatedAt }
                .let { values ->
                    val seen = mutableSetOf<String>()
                    // Because the list is already sorted, the first entry seen for a page is its
                    // newest one. A recent selection therefore hides older progress for the same
                    // series.
                    values.filter { seen.add(it.media.pageUrl.substringBefore('#')) }
                }
                .take(20)
        }
    }

    /**
     * Selections are stored under the base key, so each title keeps a single last selection.
     * Returns null for a removed selection or one without both numbers positive.
     */
    fun lastSelection(movieId: String): EpisodeId? = synchronized(lock) {
        val parsed = target(movieId, movieId) ?: return null
        val id = scopeId ?: return null
        database.tx { db ->
            val row = database.item(db, id, "selection", parsed.baseKey) ?: return@tx null
            val state = JSONObject(row.local)
            if (state.optBoolean("removed", false)) null
            else state.optJSONObject("target")?.let {
                val season = it.optInt("season", 0)
                val episode = it.optInt("episode", 0)
                if (season > 0 && episode > 0) EpisodeId(season, episode) else null
            }
        }
    }

    /**
     * Episode rows use full keys of the form "<baseKey>:sXeY", so the prefix match picks every
     * episode row of this title. Only rows with watched=true are returned.
     */
    fun completedEpisodes(movieId: String): Set<EpisodeId> = synchronized(lock) {
        val parsed = target(movieId, movieId)?.baseKey ?: return emptySet()
        val id = scopeId ?: return emptySet()
        database.tx { db ->
            database.items(db, id, "episode").mapNotNull { (key, row) ->
                if (!key.startsWith("$parsed:s")) return@mapNotNull null
                val state = JSONObject(row.local)
                if (!state.optBoolean("watched", false)) return@mapNotNull null
                state.optJSONObject("target")?.let {
                    val season = it.optInt("season", 0)
                    val episode = it.optInt("episode", 0)
                    if (season > 0 && episode > 0) EpisodeId(season, episode) else null
                }
            }.toSet()
        }
    }

    /**
     * Episodes with a non-positive season or number are ignored.
     */
    fun selectEpisode(movieId: String, episode: EpisodeId) {
        if (episode.season <= 0 || episode.episode <= 0) return
        val parsed = target(movieId, movieId) ?: return
        // The episode target is built from the title's page path, or from the id when there is
        // none, with the fragment replaced. For example, "/123-x.html#s1e1" and episode 2/5 give
        // "/123-x.html#s2e5".
        val raw = "${(parsed.path ?: movieId).substringBefore('#')}#s${episode.season}e${episode.episode}"
        val parsedEpisode = target(raw, parsed.path ?: movieId) ?: return
        synchronized(lock) {
            val id = scopeId ?: return
            val revisions = database.tx { db ->
                val row = database.item(db, id, "selection", parsedEpisode.baseKey)
                val current = row?.local?.let(::JSONObject)
                val currentTarget = current?.optJSONObject("target")
                // Selecting the episode that is already selected, and not removed, queues nothing.
                // The expected revision and the current clear revision are read in the same
                // transaction.
                if (current?.optBoolean("removed", false) != true && currentTarget != null &&
                    currentTarget.optInt("season") == episode.season &&
                    currentTarget.optInt("episode") == episode.episode
                ) return@tx null
                (row?.revision ?: 0L) to database.cursor(db, id).clearRevision
            } ?: return
            mutate(
                "selection", parsedEpisode.baseKey, parsedEpisode, "series.selectEpisode",
                state(parsedEpisode, null, "season" to episode.season, "episode" to episode.episode),
                op("series.selectEpisode", parsedEpisode, revisions.first, revisions.second),
            )
        }
    }

    /**
     * Unlike selectEpisode, this stores under the full key, so every episode has its own watched
     * row.
     */
    fun setWatched(movieId: String, episode: EpisodeId, watched: Boolean) {
        val parsed = target(movieId, movieId) ?: return
        val raw = "${(parsed.path ?: movieId).substringBefore('#')}#s${episode.season}e${episode.episode}"
        val parsedEpisode = target(raw, parsed.path ?: movieId) ?: return
        val revisions = synchronized(lock) {
            val id = scopeId ?: return
            database.tx { db ->
                val row = database.item(db, id, "episode", parsedEpisode.fullKey)
                // Setting the flag it already has queues nothing. A missing row always leads to a
                // write, even when unwatching.
                if (row != null && JSONObject(row.local).optBoolean("watched") == watched) return@tx null
                (row?.revision ?: 0L) to database.cursor(db, id).clearRevision
            } ?: return
        }
        val kind = if (watched) "episode.markWatched" else "episode.unmarkWatched"
        mutate(
            "episode", parsedEpisode.fullKey, parsedEpisode, kind,
            state(parsedEpisode, null, "watched" to watched),
            op(kind, parsedEpisode, revisions.first, revisions.second),
        )
    }

    /**
     * A negative position is stored as 0. The row is written dirty, and nothing is written while
     * playback is blocked.
     */
    fun saveResume(key: String, pos: Long) {
        synchronized(lock) {
            val id = scopeId ?: return
            val normalized = UrlUtils.contentKey(key)
            database.tx { db ->
                if (!database.playbackBlocked(db, id)) {
                    database.setResume(db, id, normalized, pos.coerceAtLeast(0), true)
                }
            }
        }
    }

    /**
     * Returns null while playback is blocked, so a player started after a history clear does not
     * resume.
     */
    fun loadResume(key: String): Long? = synchronized(lock) {
        val id = scopeId ?: return null
        database.tx { db -> if (database.playbackBlocked(db, id)) null else database.getResume(db, id, UrlUtils.contentKey(key)) }
    }

    fun clearResume(key: String) {
        synchronized(lock) {
            val id = scopeId ?: return
            val parsed = target(key, key)
            // Both target-derived keys and the raw key are cleared. A key that cannot be parsed
            // still clears its own raw row.
            val keys = parsed?.let(::resumeKeys).orEmpty() + UrlUtils.contentKey(key)
            // A negative position marked dirty reads as no resume and keeps server progress from
            // bringing the position back.
            database.tx { db -> keys.forEach { database.setResume(db, id, it, -1L, dirty = true) } }
        }
    }

    /**
     * Records one progress event for the title's full key. It updates the local record and resume
     * rows, queues the event, and either syncs now or defers the sync until the session's delivery
     * deadline. Nothing happens while playback is blocked.
     */
    fun upsertProgress(ref: MediaRef, positionMs: Long, durationMs: Long, completed: Boolean) {
        posterIndex.remember(ref.pageUrl.ifBlank { ref.id }, ref.posterUrl)
        val parsed = target(ref.id, ref.pageUrl) ?: return
        // Positions and durations are capped at one week.
        val boundedPosition = positionMs.coerceIn(0, 604_800_000L)
        val boundedDuration = durationMs.coerceIn(0, 604_800_000L)
        var deliverNow = false
        synchronized(lock) {
            val id = scopeId ?: return
            database.tx { db ->
                if (database.playbackBlocked(db, id)) return@tx
                val row = database.item(db, id, "progress", parsed.fullKey)
                val clearRevision = database.cursor(db, id).clearRevision
                // The first event for a key opens a session with a random id. Its playback.start
                // is queued before the first progress event, and nextDeliveryAt of 0 lets that
                // first event go out at once.
                val playback = activePlayback.getOrPut(parsed.fullKey) {
                    Playback(UUID.randomUUID().toString(), 0L, 0L).also {
                        database.enqueue(
                            db, id, "progress", parsed.fullKey, "playback.start",
                            op(
                                "playback.start", parsed, row?.revision ?: 0L, clearRevision,
                                "sessionId" to it.id,
                                "title" to ref.title.take(160),
                            ),
                        )
                    }
                }
                // Sequence numbers start at 1 for each session, so the server can order that
                // session's events.
                playback.seq += 1
                val state = state(
                    parsed,
                    ref.title,
                    "positionMs" to boundedPosition,
                    "durationMs" to boundedDuration,
                    "completed" to completed,
                    "sessionId" to playback.id,
                    "eventSeq" to playback.seq,
                    "posterUrl" to ref.posterUrl,
                )
                database.putItem(
                    db, id, "progress", parsed.fullKey,
                    ScopedLibraryDatabase.Item(row?.revision ?: 0L, row?.server, state.toString()),
                )
                // Completing a title removes its resume rows. Otherwise every resume key is moved
                // to the bounded position.
                if (completed) {
                    (resumeKeys(parsed) + UrlUtils.contentKey(ref.id)).forEach { database.clearResume(db, id, it) }
                } else {
                    (resumeKeys(parsed) + UrlUtils.contentKey(ref.id)).forEach {
                        database.setResume(db, id, it, boundedPosition)
                    }
                }
                // Progress events are queued through enqueueProgress rather than enqueue, and are
                // sent with no expected revision.
                database.enqueueProgress(
                    db, id, parsed.fullKey,
                    op(
                        "playback.progress", parsed, null, clearRevision,
                        "sessionId" to playback.id,
                        "eventSeq" to playback.seq,
                        "positionMs" to boundedPosition,
                        "durationMs" to boundedDuration,
                        "completed" to completed,
                        "title" to ref.title.take(160),
                    ),
                )
                // A completed event, or one past the deadline, is sent now and any deferred job is
                // dropped. Otherwise a job wakes the worker at the deadline. buildSync moves that
                // deadline 10 s ahead each time an event is sent, so there is about one progress
                // request per session every 10 s.
                if (completed || SystemClock.elapsedRealtime() >= playback.nextDeliveryAt) {
                    deliverNow = true
                    progressSyncJobs.remove(parsed.fullKey)?.cancel()
                } else {
                    deferProgressSync(parsed.fullKey, playback.nextDeliveryAt)
                }
            }
            reloadViews()
        }
        if (deliverNow) requestSync()
    }

    /**
     * Ends all open sessions by queueing one more progress event for each, with the next sequence
     * number and the position, duration and completion last stored for the record.
     */
    fun finishPlayback() {
        synchronized(lock) {
            val id = scopeId ?: return
            database.tx { db ->
                if (database.playbackBlocked(db, id)) {
                    clearPlaybackSessions()
                    return@tx
                }
                // Sessions whose record is missing or has no parsable target are skipped. They are
                // still cleared below.
                activePlayback.forEach { (baseKey, playback) ->
                    val row = database.item(db, id, "progress", baseKey) ?: return@forEach
                    val state = JSONObject(row.local)
                    val parsed = targetFromState(state) ?: return@forEach
                    playback.seq += 1
                    val clear = database.cursor(db, id).clearRevision
                    database.enqueueProgress(
                        db, id, baseKey,
                        op("playback.progress", parsed, null, clear,
                            "sessionId" to playback.id,
                            "eventSeq" to playback.seq,
                            "positionMs" to state.optLong("positionMs"),
                            "durationMs" to state.optLong("durationMs"),
                            "completed" to state.optBoolean("completed", false),
                            "title" to state.optString("title").take(160)),
                    )
                }
            }
            clearPlaybackSessions()
        }
        requestSync()
    }

    /**
     * Writes a removed tombstone with position 0, queues history.remove against the current
     * revision and clear revision, and clears every resume row for the title.
     */
    fun removeProgress(raw: String) {
        val parsed = target(raw, raw) ?: return
        synchronized(lock) {
            val id = scopeId ?: return
            database.tx { db ->
                val row = database.item(db, id, "progress", parsed.fullKey)
                val current = row?.revision ?: 0L
                database.putItem(
                    db, id, "progress", parsed.fullKey,
                    ScopedLibraryDatabase.Item(
                        current, row?.server,
                        state(parsed, null, "removed" to true, "positionMs" to 0L).toString(),
                    ),
                )
                database.enqueue(
                    db, id, "progress", parsed.fullKey, "history.remove",
                    op("history.remove", parsed, current, database.cursor(db, id).clearRevision),
                )
                (resumeKeys(parsed) + UrlUtils.contentKey(raw)).forEach { database.clearResume(db, id, it) }
            }
            reloadViews()
        }
        requestSync()
    }

    /**
     * Marks every progress and selection record removed and queues one history.clear. It then
     * deletes all resume rows and blocks playback until beginExplicitPlayback, so a player still
     * running cannot bring the history back.
     */
    fun clearHistory() {
        synchronized(lock) {
            val id = scopeId ?: return
            database.tx { db ->
                listOf("progress", "selection").forEach { type ->
                    database.items(db, id, type).forEach { (key, row) ->
                        val state = JSONObject(row.local).put("removed", true)
                        database.putItem(db, id, type, key, row.copy(local = state.toString()))
                    }
                }
                val clear = database.cursor(db, id).clearRevision
                // history.clear has no record key. The current clear revision is sent both as the
                // expected revision and as the observed clear revision.
                database.enqueue(db, id, null, null, "history.clear", op("history.clear", null, clear, clear))
                db.delete("resume", "scope=?", arrayOf(id))
                database.setPlaybackBlocked(db, id, true)
            }
            clearPlaybackSessions()
            reloadViews()
        }
        requestSync()
    }

    /**
     * Re-selects the episode carried in the ref's own id or page fragment. Refs without both a
     * season and an episode are ignored.
     */
    fun restoreSelection(ref: MediaRef) {
        val parsed = target(ref.id, ref.pageUrl) ?: return
        val season = parsed.season ?: return
        val episode = parsed.episode ?: return
        selectEpisode(ref.pageUrl, EpisodeId(season, episode))
    }

    /**
     * Moves favorites, progress, resume positions and episode marks from the old shared
     * preferences into this scope's records and outbox, once per scope. Returns -1 without a scope
     * or before the first sync, 0 when the scope has already been imported, and otherwise the
     * number of records added.
     */
    fun importLegacy(): Int {
        val imported = synchronized(lock) {
            val id = scopeId ?: return -1
            database.tx { db ->
                val cursor = database.cursor(db, id)
                // Import waits until the scope has a cursor and is not in the middle of a
                // snapshot, so records coming from the server are already known and existing
                // entries are skipped.
                if (cursor.cursor == null || cursor.snapshotToken != null) return@tx -1
                val complete = db.rawQuery(
                    "SELECT import_id FROM legacy_imports WHERE scope=?",
                    arrayOf(id),
                ).use { it.moveToFirst() }
                if (complete) return@tx 0
                val importId = UUID.randomUUID().toString()
                val createdAt = System.currentTimeMillis()
                // The import is marked as started before anything is read, so any later call
                // returns 0, even if a source is unreadable.
                db.execSQL(
                    "INSERT INTO legacy_imports(scope,import_id,started_at) VALUES (?,?,?)",
                    arrayOf(id, importId, createdAt),
                )
                var changed = 0
                var ordinal = 0
                // Tags each imported operation with this run's id and a running index. For
                // example, the first three imported operations get indexes 0, 1 and 2.
                fun JSONObject.withImport(): JSONObject = put("importId", importId)
                    .put("importIndex", ordinal++)
                // Full keys imported during this run, so one title appearing both in the continue
                // list and among the resume positions is imported only once.
                val imported = mutableSetOf<String>()
                fun importFavorite(raw: String, page: String, title: String, poster: String) {
                    val parsed = target(raw, page) ?: return
                    if (database.item(db, id, "favorite", parsed.baseKey) != null) return
                    val state = state(parsed, title, "present" to true, "posterUrl" to poster)
                    database.putItem(
                        db, id, "favorite", parsed.baseKey,
                        ScopedLibraryDatabase.Item(0L, null, state.toString()),
                    )
                    database.enqueue(db, id, "favorite", parsed.baseKey, "favorite.add",
                        op("favorite.add", parsed, 0, null, "title" to title.take(160))
                            .withImport())
                    changed += 1
                }
                fun importProgress(
                    raw: String, page: String, title: String, position: Long,
                    duration: Long, completed: Boolean, poster: String,
                ) {
                    val parsed = target(raw, page) ?: return
                    // Progress is skipped for titles already imported or already present, and
                    // entirely once the server has cleared history (clear revision above 0), so
                    // the clear is not undone.
                    if (parsed.fullKey in imported ||
                        database.item(db, id, "progress", parsed.fullKey) != null) return
                    if (cursor.clearRevision > 0) return
                    imported += parsed.fullKey
                    val playbackId = UUID.randomUUID().toString()
                    val state = state(
                        parsed, title,
                        "positionMs" to position.coerceIn(0, 604_800_000L),
                        "durationMs" to duration.coerceIn(0, 604_800_000L),
                        "completed" to completed, "sessionId" to playbackId, "eventSeq" to 1L,
                        "posterUrl" to poster,
                    )
                    database.putItem(
                        db, id, "progress", parsed.fullKey,
                        ScopedLibraryDatabase.Item(0L, null, state.toString()),
                    )
                    database.setResume(db, id, UrlUtils.contentKey(raw), position.coerceAtLeast(0))
                    database.enqueue(db, id, "progress", parsed.fullKey, "playback.start",
                        op("playback.start", parsed, 0, cursor.clearRevision,
                            "sessionId" to playbackId, "title" to title.take(160)).withImport())
                    database.enqueue(db, id, "progress", parsed.fullKey, "playback.progress",
                        op("playback.progress", parsed, null, cursor.clearRevision,
                            "sessionId" to playbackId, "eventSeq" to 1L,
                            "positionMs" to position.coerceIn(0, 604_800_000L),
                            "durationMs" to duration.coerceIn(0, 604_800_000L),
                            "completed" to completed,
                            "title" to title.take(160)).withImport())
                    changed += 1
                }

                context.getSharedPreferences("welmevex_favorites", Context.MODE_PRIVATE)
                    .let { prefs ->
                        runCatching {
                            val array = JSONArray(prefs.getString("items", "[]") ?: "[]")
                            // Each JSON source is read up to 10,000 items. runCatching makes a
                            // malformed source import nothing instead of failing the whole import.
                            repeat(array.length().coerceAtMost(10_000)) { index ->
                                val item = array.optJSONObject(index) ?: return@repeat
                                importFavorite(
                                    item.optString("id"),
                                    item.optString("pageUrl").ifBlank { item.optString("id") },
                                    item.optString("title"),
                                    item.optString("posterUrl"),
                                )
                            }
                        }
                    }

                context.getSharedPreferences("welmevex_continue", Context.MODE_PRIVATE).let { prefs ->
                    runCatching {
                        val array = JSONArray(prefs.getString("items", "[]") ?: "[]")
                        repeat(array.length().coerceAtMost(10_000)) { index ->
                            val item = array.optJSONObject(index) ?: return@repeat
                            val position = item.optLong("positionMs", 0L)
                            val completed = item.optBoolean("completed", false)
                            // Entries with no position that are not completed carry nothing worth
                            // importing.
                            if (position <= 0L && !completed) return@repeat
                            importProgress(
                                item.optString("id"),
                                item.optString("pageUrl").ifBlank { item.optString("id") },
                                item.optString("title"), position,
                                item.optLong("durationMs", 0L), completed,
                                item.optString("posterUrl"),
                            )
                        }
                    }
                }

                // Old resume positions are numbers keyed by the raw title key. Only values from 1
                // ms up to one week become progress, imported without a title, duration or poster.
                context.getSharedPreferences("welmevex_resume", Context.MODE_PRIVATE).all
                    .forEach { (raw, value) ->
                        val position = (value as? Number)?.toLong() ?: return@forEach
                        if (position > 0L && position <= 604_800_000L) {
                            importProgress(raw, raw, "", position, 0, false, "")
                        }
                    }

                // Episode marks are imported only if history has never been cleared.
                if (cursor.clearRevision == 0L) {
                    context.getSharedPreferences("welmevex_episodes_v1", Context.MODE_PRIVATE)
                        .all.forEach { (key, value) ->
                            val last = key.startsWith("last:")
                            val watched = key.startsWith("done:")
                            if (!last && !watched) return@forEach
                            // Keys look like "last:<page>" (a single string value) or
                            // "done:<page>" (a string set). Every value is expected to be
                            // "season:episode".
                            val page = key.substringAfter(':')
                            (if (last) listOfNotNull(value as? String)
                                else (value as? Set<*>)?.filterIsInstance<String>().orEmpty())
                                .forEach { value ->
                                    val parts = value.split(":")
                                    if (parts.size != 2) return@forEach
                                    // Seasons outside 1..500 and episodes outside 1..10,000 are
                                    // dropped.
                                    val season = parts[0].toIntOrNull()?.takeIf { it in 1..500 }
                                        ?: return@forEach
                                    val episode = parts[1].toIntOrNull()?.takeIf { it in 1..10_000 }
                                        ?: return@forEach
                                    val parsed = target("$page#s${season}e$episode", page)
                                        ?: return@forEach
                                    // A last-selected episode becomes a selection under the base
                                    // key. A watched one becomes an episode row under the full
                                    // key, matching what selectEpisode and setWatched write.
                                    val type = if (last) "selection" else "episode"
                                    val targetKey = if (last) parsed.baseKey else parsed.fullKey
                                    if (database.item(db, id, type, targetKey) != null) return@forEach
                                    val kind = if (last) "series.selectEpisode" else "episode.markWatched"
                                    val state = if (last) state(
                                        parsed,
                                        null,
                                        "season" to season,
                                        "episode" to episode,
                                    ) else state(parsed, null, "watched" to true)
                                    database.putItem(
                                        db, id, type, targetKey,
                                        ScopedLibraryDatabase.Item(0L, null, state.toString()),
                                    )
                                    database.enqueue(db, id, type, targetKey, kind,
                                        op(kind, parsed, 0, cursor.clearRevision).withImport())
                                    changed += 1
                                }
                        }
                }
                changed
            }.also { reloadViews() }
        }
        // A sync is requested only when something was added.
        if (imported > 0) requestSync()
        return imported
    }

    /**
     * Fills the poster index from the old favorites and continue lists and from current record
     * states, then writes an indexed poster into every favorite or progress state whose own poster
     * is missing or different.
     */
    private fun backfillPosters(scope: String) {
        val entries = mutableListOf<Pair<String, String>>()
        fun absorbLegacy(name: String) = runCatching {
            JSONArray(
                context.getSharedPreferences(name, Context.MODE_PRIVATE)
                    .getString("items", "[]") ?: "[]",
            ).let { array ->
                repeat(array.length().coerceAtMost(10_000)) { index ->
                    val item = array.optJSONObject(index) ?: return@repeat
                    val page = item.optString("pageUrl").ifBlank { item.optString("id") }
                    val poster = item.optString("posterUrl")
                    if (page.isNotBlank() && poster.isNotBlank()) entries += page to poster
                }
            }
        }
        absorbLegacy("welmevex_favorites")
        absorbLegacy("welmevex_continue")
        val rows = mutableListOf<PosterBackfillRow>()
        // States that cannot be parsed, or that have neither a page path nor a dleId, are skipped.
        // Every other record becomes a row to check, even when it has no poster yet.
        database.tx { db ->
            listOf("favorite", "progress").forEach { type ->
                database.items(db, scope, type).forEach { (key, item) ->
                    val state = runCatching { JSONObject(item.local) }.getOrNull() ?: return@forEach
                    val json = state.optJSONObject("target") ?: return@forEach
                    val path = json.optString("pagePath")
                    val dle = json.optString("dleId")
                    val titleKey = path.ifBlank { dle }
                    if (titleKey.isNotBlank()) {
                        val poster = state.optString("posterUrl")
                        if (poster.isNotBlank()) entries += titleKey to poster
                        rows += PosterBackfillRow(type, key, titleKey, dle, state)
                    }
                }
            }
        }
        posterIndex.rememberAll(entries)
        if (rows.isEmpty()) return
        database.tx { db ->
            rows.forEach { row ->
                val poster = posterIndex.lookup(row.titleKey, row.dleId)
                // A row is rewritten only when the index gives a non-blank poster that differs
                // from the stored one. Rows deleted in the meantime are skipped.
                if (poster.isNullOrBlank() || row.state.optString("posterUrl") == poster) return@forEach
                val current = database.item(db, scope, row.type, row.key) ?: return@forEach
                val updated = JSONObject(row.state.toString()).put("posterUrl", poster)
                database.putItem(db, scope, row.type, row.key, current.copy(local = updated.toString()))
            }
        }
    }

    /**
     * Called from applyResponse only when the server supports poster metadata. It queues a
     * poster.update for each live favorite or progress record whose safe poster differs from the
     * one the server accepted.
     */
    private fun enqueuePosterUpdates(db: SQLiteDatabase, scope: String) {
        listOf("favorite", "progress").forEach { type ->
            database.items(db, scope, type).forEach { (key, row) ->
                if (database.pendingOn(db, scope, type, key)) return@forEach
                val state = runCatching { JSONObject(row.local) }.getOrNull() ?: return@forEach
                if (type == "favorite" && !state.optBoolean("present", false) ||
                    type == "progress" && state.optBoolean("removed", false)
                ) return@forEach
                val parsed = targetFromState(state) ?: return@forEach
                val dle = parsed.json.optString("dleId")
                val page = parsed.path ?: dle
                // The record's own poster is used when isSafeUrl accepts it, and the poster index
                // is tried otherwise. Nothing is queued unless the final URL passes isSafeUrl.
                val poster = state.optString("posterUrl").takeIf(LibraryPosterMetadata::isSafeUrl)
                    ?: posterIndex.lookup(page, parsed.path.orEmpty(), dle)
                if (!LibraryPosterMetadata.isSafeUrl(poster)) return@forEach
                if (poster != state.optString("posterUrl")) {
                    state.put("posterUrl", poster)
                    database.putItem(db, scope, type, key, row.copy(local = state.toString()))
                }
                // The server copy's posterUrl counts as accepted. A missing or unparsable server
                // copy counts as an empty string.
                val accepted = row.server?.let { runCatching { JSONObject(it).optString("posterUrl") }.getOrDefault("") } ?: ""
                if (accepted == poster) return@forEach
                val uploadKey = "$type:$key:$poster"
                // Set.add returns false for a type, key and poster combination already queued in
                // this scope.
                if (!posterUploads.add(uploadKey)) return@forEach
                database.enqueue(
                    db, scope, type, key, "poster.update",
                    op(
                        "poster.update", parsed, null, null,
                        "recordType" to type, "posterUrl" to poster,
                    ),
                )
            }
        }
    }

    /**
     * Callers hold `lock`. Rebuilds the favorites flow (at most 50 present entries), bumps the
     * history version and recomputes the problem flag. With no scope, the favorites are emptied
     * and the problem flag is false.
     */
    private fun reloadViews() {
        val id = scopeId
        favoritesMutable.value = if (id == null) emptyList() else database.tx { db ->
            database.items(db, id, "favorite").mapNotNull { (_, row) ->
                val state = JSONObject(row.local)
                if (state.optBoolean("present", false)) mediaFrom(state) else null
            }.take(50)
        }
        historyMutable.value += 1
        problemsMutable.value = id != null && database.tx { db -> database.hasProblems(db, id) }
    }

    /**
     * Runs up to 250 request and response rounds for one scope. Each round builds under `lock`,
     * sends without it and applies under it. The pass stops quietly when the scope stops being
     * current or nothing is left to send.
     */
    private suspend fun synchronize(
        repo: AccountRepository,
        scope: String,
        context: Any,
        epoch: Long,
    ) {
        repeat(250) {
            currentCoroutineContext().ensureActive()
            val request = synchronized(lock) {
                if (!isCurrent(scope, context, epoch)) return
                database.tx { db -> buildSync(db, scope) }
            } ?: return
            // The network call runs without `lock`, so local edits can continue. The response is
            // checked with isCurrent again before it is applied.
            val response = try {
                repo.syncLibrary(request.first, context)
            } catch (error: AccountApiException) {
                val operation = request.first.optJSONArray("operations")
                    ?.optJSONObject(0)
                    ?.optString("kind")
                // Only a poster.update at the head of the request that failed with 400, 409, 422
                // or 500 is absorbed. Any other failure propagates to the worker loop.
                if (operation != "poster.update" || error.status !in setOf(400, 409, 422, 500)) {
                    throw error
                }
                // Poster uploads are turned off for this scope and all queued poster.update
                // operations are deleted, so the next round sends the remaining operations without
                // them.
                synchronized(lock) {
                    if (isCurrent(scope, context, epoch)) {
                        posterMetadataSupported = false
                        posterMetadataRejected = true
                        posterUploads.clear()
                        database.tx { db ->
                            db.delete("outbox", "scope=? AND kind='poster.update'", arrayOf(scope))
                        }
                    }
                }
                return@repeat
            }
            currentCoroutineContext().ensureActive()
            val shouldContinue = synchronized(lock) {
                if (!isCurrent(scope, context, epoch)) return
                database.tx { db ->
                    applyResponse(db, scope, request.first, response)
                    // The pass continues while a snapshot is still being paged in, another
                    // operation is ready, or the server reports hasMore.
                    database.cursor(db, scope).snapshotToken != null || nextReadyPending(db, scope) != null ||
                        response.optBoolean("hasMore", false)
                }.also {
                    reloadViews()
                    statusMutable.value = if (problemsMutable.value) {
                        "Конфликт синхронизации"
                    } else {
                        "Синхронизировано"
                    }
                }
            }
            if (!shouldContinue) {
                // Once the scope has a cursor, the lists kept on this device before sign-in are
                // imported (once per scope); an import queues its own pass.
                importLegacy()
                return
            }
        }
    }

    private fun buildSync(db: SQLiteDatabase, scope: String): Pair<JSONObject, Any?>? {
        // Asks the database for the next batch, starting from the first operation nextReadyPending
        // accepts, or returns null when nothing is due.
        val request = database.nextSync(db, scope, nextReadyPending(db, scope)) ?: return null
        // A progress event sent now holds the session's later events for 10 s.
        request.sent?.takeIf { it.kind == "playback.progress" && !it.sealed }?.let { sent ->
            activePlayback[sent.key]?.takeIf { it.id == JSONObject(sent.body).optString("sessionId") }
                ?.nextDeliveryAt = SystemClock.elapsedRealtime() + 10_000L
        }
        // Without an identity row for the scope, no request is built and the pass ends.
        val identity = db.rawQuery(
            "SELECT client_id,install_id FROM identity WHERE scope=?",
            arrayOf(scope),
        ).use { if (it.moveToFirst()) it.getString(0) to it.getString(1) else null } ?: return null
        val json = JSONObject()
            .put("protocolVersion", 1)
            .put("pageLimit", 100)
            .put("clientId", identity.first)
            .put("installId", identity.second)
            .put("operations", JSONArray(request.operationsJson))
        request.cursor?.let { json.put("cursor", it) }
        // snapshotAfter is sent only together with a snapshot token, so the server can continue a
        // paged snapshot.
        request.snapshotToken?.let { json.put("snapshotToken", it).put("snapshotAfter", request.snapshotAfter) }
        if (request.snapshot) json.put("snapshot", true)
        return json to request.requestContext
    }

    /**
     * Runs once a snapshot is complete. Resume rows with dirty value 2 that no pending progress
     * operation covers are written to a recovery file and then cleared, so the snapshot's
     * positions can take their place.
     */
    private fun reconcileLegacyResume(db: SQLiteDatabase, scope: String) {
        val pendingKeys = mutableSetOf<String>()
        database.items(db, scope, "progress").forEach { (key, row) ->
            if (!database.pendingOn(db, scope, "progress", key)) return@forEach
            targetFromState(JSONObject(row.local))?.let { pendingKeys += resumeKeys(it) }
        }
        val dirty = buildList {
            db.rawQuery(
                "SELECT title_key,position_ms FROM resume WHERE scope=? AND dirty=2",
                arrayOf(scope),
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val key = cursor.getString(0)
                    // Keys covered by a pending progress operation are kept, because that
                    // operation still carries the local position.
                    if (key !in pendingKeys) add(key to cursor.getLong(1))
                }
            }
        }
        if (dirty.isEmpty()) return
        val recovery = JSONArray()
        dirty.forEach { (key, position) ->
            recovery.put(
                JSONObject()
                    .put("kind", "legacy.resume")
                    .put("titleKey", key)
                    .put("positionMs", position)
                    .put("removed", position < 0),
            )
        }
        val destination = context.getFileStreamPath(
            "library-legacy-recovery-$scope-${System.currentTimeMillis()}-${UUID.randomUUID()}.json",
        )
        val atomic = AtomicFile(destination)
        val stream = atomic.startWrite()
        try {
            stream.write(recovery.toString().toByteArray(Charsets.UTF_8))
            atomic.finishWrite(stream)
        } catch (error: Exception) {
            atomic.failWrite(stream)
            throw error
        }
        // Rows are cleared only after the file has been written. If the write fails, the exception
        // aborts the surrounding transaction.
        dirty.forEach { (key, _) -> database.clearResume(db, scope, key) }
    }

    /**
     * Writes every dirty resume row, in key order, to a recovery file before a remote clear wipes
     * the resume table. Negative positions are marked as removed. Nothing is written when no row
     * is dirty.
     */
    private fun archiveDirtyResumeForClear(db: SQLiteDatabase, scope: String) {
        val recovery = JSONArray()
        db.rawQuery(
            "SELECT title_key,position_ms FROM resume WHERE scope=? AND dirty!=0 ORDER BY title_key",
            arrayOf(scope),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                recovery.put(JSONObject().put("kind", "local.resume")
                    .put("titleKey", cursor.getString(0))
                    .put("positionMs", cursor.getLong(1))
                    .put("removed", cursor.getLong(1) < 0))
            }
        }
        if (recovery.length() == 0) return
        val destination = context.getFileStreamPath(
            "library-clear-recovery-$scope-${System.currentTimeMillis()}-${UUID.randomUUID()}.json",
        )
        val atomic = AtomicFile(destination)
        val stream = atomic.startWrite()
        try {
            stream.write(recovery.toString().toByteArray(Charsets.UTF_8)); atomic.finishWrite(stream)
        } catch (error: Exception) { atomic.failWrite(stream); throw error }
    }

    /**
     * Applies a history clear made elsewhere. Records with pending local operations become removed
     * tombstones so those operations can still complete, and all other progress and selection
     * records are deleted. Resume rows go too, and playback stays blocked until
     * beginExplicitPlayback.
     */
    private fun suspendForRemoteClear(db: SQLiteDatabase, scope: String) {
        archiveDirtyResumeForClear(db, scope)
        listOf("progress", "selection").forEach { type ->
            database.items(db, scope, type).forEach { (key, row) ->
                if (database.pendingOn(db, scope, type, key)) {
                    val state = JSONObject(row.local).put("removed", true)
                    database.putItem(db, scope, type, key, row.copy(local = state.toString()))
                } else {
                    db.delete("records", "scope=? AND record_type=? AND target_key=?",
                        arrayOf(scope, type, key))
                }
            }
        }
        db.delete("resume", "scope=?", arrayOf(scope))
        database.setPlaybackBlocked(db, scope, true)
        clearPlaybackSessions()
    }

    /**
     * Applies one sync response inside the caller's transaction. It handles history-clear
     * revisions first, then per-operation results, then the changes (staged into a snapshot or
     * applied incrementally), and finally poster uploads and resume positions.
     */
    internal fun applyResponse(
        db: SQLiteDatabase,
        scope: String,
        request: JSONObject,
        response: JSONObject,
    ) {
        // Any protocol version other than 1 throws, which rolls back the transaction and reaches
        // the worker's error handling.
        if (response.optInt("protocolVersion") != 1) error("Unsupported library protocol")
        posterMetadataSupported = LibraryPosterMetadata.isSupported(response) &&
            !posterMetadataRejected
        if (!posterMetadataSupported) posterUploads.clear()
        val results = response.optJSONArray("results") ?: JSONArray()
        // The revision of this device's own history.clear, taken from the last applied or
        // duplicate result for it. The outbox lookup has to run before the results loop below
        // calls database.complete for those operations.
        val confirmedClearRevision = (0 until results.length()).mapNotNull { index ->
            val result = results.getJSONObject(index)
            result.takeIf {
                it.optString("status") in setOf("applied", "duplicate") &&
                    it.has("revision") && !it.isNull("revision")
            }
                ?.takeIf {
                    db.rawQuery(
                        "SELECT 1 FROM outbox WHERE scope=? AND operation_id=? AND kind='history.clear'",
                        arrayOf(scope, it.getString("operationId")),
                    ).use(Cursor::moveToFirst)
                }
                ?.getLong("revision")
        }.lastOrNull()
        val initialClearRevision = database.cursor(db, scope).clearRevision
        // The highest clear revision the server reports. For example, with a local clear revision
        // of 3, a response historyClearRevision of 5 and no own clear confirmed, 5 is accepted and
        // suspendForRemoteClear runs. If the 5 were this device's own confirmed clear, it would
        // not run, because local state is already cleared.
        val resetExistingState = maxOf(
            response.optLong("historyClearRevision", 0L),
            confirmedClearRevision ?: 0L,
        )
        val changes = response.getJSONArray("changes")
        val acceptedClearRevision = (0 until changes.length())
            .mapNotNull { index ->
                val change = changes.getJSONObject(index)
                change.takeIf { it.optString("kind") == "history.clear" }
                    ?.optLong("revision", 0)
            }
            .fold(resetExistingState) { acc, revision -> maxOf(acc, revision) }
        if (acceptedClearRevision > initialClearRevision &&
            confirmedClearRevision != acceptedClearRevision
        ) {
            suspendForRemoteClear(db, scope)
        }
        (0 until results.length()).forEach { index ->
            val result = results.getJSONObject(index)
            val operationId = result.getString("operationId")
            val status = result.getString("status")
            val posterMetadata = db.rawQuery(
                "SELECT 1 FROM outbox\n" +
                    "                WHERE scope=? AND operation_id=? AND kind='poster.update'",
                arrayOf(scope, operationId),
            ).use(Cursor::moveToFirst)
            // On a conflict that includes the server's state, the record takes the server's
            // revision and state. Its local state is kept when one exists, and the server state is
            // used otherwise.
            if (status == "conflict" && result.optJSONObject("currentState") != null) {
                db.rawQuery(
                    "SELECT record_type,target_key FROM outbox\n" +
                        "                    WHERE scope=? AND operation_id=?",
                    arrayOf(scope, operationId),
                ).use { cursor ->
                    if (cursor.moveToFirst()) {
                        val type = cursor.getString(0)
                        val key = cursor.getString(1)
                        if (type != null && key != null) {
                            val server = result.getJSONObject("currentState").toString()
                            val current = database.item(db, scope, type, key)
                            database.putItem(
                                db, scope, type, key,
                                ScopedLibraryDatabase.Item(
                                    result.optLong("currentRevision", 0L),
                                    server, current?.local ?: server,
                                ),
                            )
                        }
                    }
                }
            }
            database.complete(
                db, scope, operationId, status,
                result.takeIf { it.has("revision") && !it.isNull("revision") }?.getLong("revision"),
            )
            // A poster.update that is not applied is deleted instead of retried. A status of
            // "invalid" also turns poster uploads off for this scope.
            if (posterMetadata && status !in setOf("applied", "duplicate")) {
                db.delete(
                    "outbox",
                    "scope=? AND operation_id=?",
                    arrayOf(scope, operationId),
                )
                if (status == "invalid") {
                    posterMetadataSupported = false
                    posterMetadataRejected = true
                }
            }
        }
        // After this device's clear is confirmed, records at or below that revision are dropped.
        // Those with pending operations stay as unsynced rows with revision 0 and no server copy.
        if (confirmedClearRevision != null) {
            listOf("progress", "selection").forEach { type ->
                database.items(db, scope, type).forEach { (key, row) ->
                    if (row.revision > confirmedClearRevision) return@forEach
                    if (database.pendingOn(db, scope, type, key)) {
                        database.putItem(db, scope, type, key, row.copy(revision = 0L, server = null))
                    } else {
                        db.delete("records", "scope=? AND record_type=? AND target_key=?",
                            arrayOf(scope, type, key))
                    }
                }
            }
        }
        val effectiveClearRevision = maxOf(initialClearRevision, acceptedClearRevision)
        val hasPendingClear = db.rawQuery(
            "SELECT 1 FROM outbox WHERE scope=? AND kind='history.clear' LIMIT 1",
            arrayOf(scope),
        ).use(Cursor::moveToFirst)
        // While a clear is still queued, all staged history snapshot items are dropped. Otherwise
        // only those at or below the effective clear revision are dropped.
        if (hasPendingClear) {
            db.delete(
                "snapshot_items",
                "scope=? AND record_type IN ('progress','selection')",
                arrayOf(scope),
            )
        } else if (effectiveClearRevision > 0) {
            db.delete(
                "snapshot_items",
                "scope=? AND record_type IN ('progress','selection') AND revision<=?",
                arrayOf(scope, effectiveClearRevision.toString()),
            )
        }
        val current = database.cursor(db, scope)
        // A response counts as incremental only when no snapshot is in progress and the request
        // carried a cursor or token. Otherwise its changes are a snapshot page.
        val incremental = current.snapshotToken == null &&
            (request.has("cursor") || request.has("snapshotToken"))
        if (!incremental) {
            // A new snapshot starts from an empty staging area. Later pages, which arrive while a
            // token is set, add to it.
            if (current.snapshotToken == null) database.clearSnapshot(db, scope)
            (0 until changes.length()).forEach { index ->
                val change = changes.getJSONObject(index)
                val type = change.optString("recordType")
                val key = change.optString("targetKey")
                if (type.isNotEmpty() && key.isNotEmpty()) {
                    val revision = change.getLong("revision")
                    // HistoryClearProjection decides, from the record type, revision, effective
                    // clear revision and pending clear, whether a change would bring back cleared
                    // history.
                    if (!HistoryClearProjection.reject(
                            type,
                            revision,
                            effectiveClearRevision,
                            hasPendingClear,
                        )
                    ) {
                        database.stageSnapshot(
                            db, scope, type, key, revision,
                            change.getJSONObject("state").toString(),
                        )
                    }
                }
            }
            val snapshotToken = response.takeIf {
                it.has("snapshotToken") && !it.isNull("snapshotToken")
            }?.getString("snapshotToken")?.takeIf { it.isNotBlank() }
            // With no further token, the snapshot is complete. Legacy resume rows are reconciled
            // before finishSnapshot, and the cursor is taken from nextCursor. With a token, the
            // cursor stays null and the token and snapshotAfter are kept for the next page.
            if (snapshotToken == null) {
                reconcileLegacyResume(db, scope)
                database.finishSnapshot(db, scope)
            }
            database.setCursor(
                db, scope,
                ScopedLibraryDatabase.CursorState(
                    if (snapshotToken == null) response.getLong("nextCursor") else null,
                    maxOf(current.clearRevision, acceptedClearRevision),
                    snapshotToken,
                    response.optInt("snapshotAfter", -1),
                ),
            )
        } else {
            (0 until changes.length()).forEach { index ->
                val change = changes.getJSONObject(index)
                // Incremental history.clear changes were already handled through
                // acceptedClearRevision above.
                if (change.getString("kind") == "history.clear") return@forEach
                val type = change.optString("recordType")
                val key = change.optString("targetKey")
                if (type.isEmpty() || key.isEmpty()) return@forEach
                val revision = change.getLong("revision")
                if (!HistoryClearProjection.reject(
                        type,
                        revision,
                        effectiveClearRevision,
                        hasPendingClear,
                    )
                ) {
                    database.applyChange(
                        db, scope, type, key, revision,
                        change.getJSONObject("state").toString(),
                    )
                }
            }
            database.setCursor(
                db, scope,
                ScopedLibraryDatabase.CursorState(
                    response.getLong("nextCursor"),
                    maxOf(current.clearRevision, acceptedClearRevision),
                    null, -1,
                ),
            )
        }
        // Poster uploads are queued only after the records have been updated, so they compare
        // against the server copies just received.
        if (posterMetadataSupported) enqueuePosterUpdates(db, scope)
        // Resume positions follow the server's progress for records with no pending operation and
        // no active session. Dirty resume rows are left alone, and removed or completed progress
        // clears its resume rows.
        database.items(db, scope, "progress").forEach { (key, row) ->
            if (database.pendingOn(db, scope, "progress", key) || key in activePlayback) return@forEach
            val state = JSONObject(row.local)
            val parsed = targetFromState(state) ?: return@forEach
            resumeKeys(parsed).forEach {
                if (database.resumeDirty(db, scope, it)) return@forEach
                if (state.optBoolean("removed", false) || state.optBoolean("completed", false)) {
                    database.clearResume(db, scope, it)
                } else {
                    database.setResume(db, scope, it, state.optLong("positionMs", 0))
                }
            }
        }
    }

    /**
     * Replaces any earlier deferred job for the key with one that wakes the worker at `deadline`,
     * an elapsedRealtime value.
     */
    private fun deferProgressSync(key: String, deadline: Long) {
        progressSyncJobs.remove(key)?.cancel()
        // Started lazily, so the job is in the map before its body can run and compare itself
        // against it.
        val job = workerScope.launch(start = CoroutineStart.LAZY) {
            delay((deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
            synchronized(lock) {
                // A job that has been replaced or cancelled, or that wakes after close, finds a
                // different entry in the map and exits without syncing.
                if (closed || progressSyncJobs[key] !== coroutineContext[Job]) return@launch
                progressSyncJobs.remove(key)
            }
            requestSync()
        }
        progressSyncJobs[key] = job
        job.start()
    }

    /**
     * Returns the first pending operation the filter accepts. Poster updates wait while the server
     * does not support them, and an unsealed progress event of the active session waits for its
     * delivery deadline unless it marks completion.
     */
    internal fun nextReadyPending(db: SQLiteDatabase, scope: String): ScopedLibraryDatabase.Pending? =
        database.nextPending(db, scope) { pending ->
            if (pending.kind == "poster.update" && !posterMetadataSupported) return@nextPending false
            val playback = pending.key?.let(activePlayback::get)
            if (pending.kind == "playback.progress" && !pending.sealed && playback != null) {
                val body = JSONObject(pending.body)
                // Events from an earlier session of the same key are never held back.
                body.optString("sessionId") != playback.id ||
                    body.optBoolean("completed") ||
                    SystemClock.elapsedRealtime() >= playback.nextDeliveryAt
            } else {
                true
            }
        }

    /**
     * The scope, context and generation captured for one sync pass, so that isCurrent can check
     * every round against them.
     */
    private data class SyncRequest(
        val repository: AccountRepository,
        val scopeId: String,
        val context: Any,
        val epoch: Long,
    )

    /**
     * A record to re-check during poster backfill. It carries the parsed state and the key the
     * poster index is searched under.
     */
    internal data class PosterBackfillRow(
        val type: String,
        val key: String,
        val titleKey: String,
        val dleId: String,
        val state: JSONObject,
    )

    /**
     * One playback session: its id as sent to the server, the last event sequence number, and the
     * elapsedRealtime before which further unsealed progress events are held back.
     */
    internal data class Playback(
        val id: String,
        var seq: Long,
        var nextDeliveryAt: Long,
    )
}
