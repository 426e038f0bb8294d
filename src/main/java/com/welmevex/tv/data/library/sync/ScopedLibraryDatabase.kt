/*
 * Keeps one account scope's library sync state in SQLite: server records with their local
 * projections, an outbox of operations, acknowledgements, cursors with a staged snapshot, resume
 * positions, a playback fence and the request identity. Operations enter through enqueue or
 * enqueueProgress, nextPending picks one that may go, nextSync resolves its history barrier and
 * parent into revisions from acknowledgements and seals it, and complete records the server's
 * answer. Server state comes back through applyChange, or through stageSnapshot pages and then
 * finishSnapshot. Every method takes the database as an argument so callers can group calls in one
 * tx transaction. A history.clear in the outbox holds back later progress and selection work until
 * it is acknowledged and deleted.
 */
package com.welmevex.tv.data.library.sync

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.welmevex.tv.data.util.UrlUtils
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Account-scoped store of server records, local projections, outbox operations,
 * acknowledgements and resume positions. Every table is keyed by scope.
 */
internal class ScopedLibraryDatabase(context: Context) : SQLiteOpenHelper(context.applicationContext, "kin4ik_account_library_v1.db", null, 3) {
    /**
     * revision is the server revision, server the last server JSON (null when none was stored),
     * and local the projection the app shows.
     */
    data class Item(val revision: Long, val server: String?, val local: String)
    /**
     * One outbox row; parent is the depends_on operation id that must be acknowledged before this
     * row may go.
     */
    data class Pending(
        val sequence: Long,
        val id: String,
        val kind: String,
        val type: String?,
        val key: String?,
        val body: String,
        val sealed: Boolean,
        val parent: String?
    )

    /**
     * A null cursor means no server cursor is stored, and snapshotAfter is -1 when no snapshot
     * page position is known.
     */
    data class CursorState(
        val cursor: Long?,
        val clearRevision: Long,
        val snapshotToken: String?,
        val snapshotAfter: Int
    )

    /**
     * Builds the version 3 schema directly, including the two tables that onUpgrade adds to older
     * databases.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE records (scope TEXT NOT NULL, record_type TEXT NOT NULL, target_key TEXT NOT NULL, revision INTEGER NOT NULL DEFAULT 0, server_json TEXT, local_json TEXT NOT NULL, PRIMARY KEY(scope,record_type,target_key))")
        /**
         * operation_id is UNIQUE across all scopes, so inserting a repeated id fails; rows start
         * unsealed with status 'pending'.
         */
        db.execSQL("CREATE TABLE outbox (sequence INTEGER PRIMARY KEY AUTOINCREMENT, scope TEXT NOT NULL, operation_id TEXT NOT NULL UNIQUE, record_type TEXT, target_key TEXT, kind TEXT NOT NULL, body TEXT NOT NULL, sealed INTEGER NOT NULL DEFAULT 0, status TEXT NOT NULL DEFAULT 'pending', depends_on TEXT)")
        db.execSQL("CREATE INDEX outbox_scope ON outbox(scope,status,sequence)")
        /**
         * Acknowledgements outlive the deleted outbox rows, so later operations can still read the
         * revision their parent or barrier produced.
         */
        db.execSQL("CREATE TABLE acknowledgements (scope TEXT NOT NULL, operation_id TEXT NOT NULL, applied_revision INTEGER NOT NULL, PRIMARY KEY(scope,operation_id))")
        /**
         * snapshot_after defaults to -1, the same value cursor() returns for a scope with no row.
         */
        db.execSQL("CREATE TABLE cursors (scope TEXT PRIMARY KEY, server_cursor INTEGER, clear_revision INTEGER NOT NULL DEFAULT 0, snapshot_token TEXT, snapshot_after INTEGER NOT NULL DEFAULT -1)")
        db.execSQL("CREATE TABLE snapshot_items (scope TEXT NOT NULL, record_type TEXT NOT NULL,target_key TEXT NOT NULL, revision INTEGER NOT NULL, state_json TEXT NOT NULL, PRIMARY KEY(scope,record_type,target_key))")
        db.execSQL("CREATE TABLE resume (scope TEXT NOT NULL, title_key TEXT NOT NULL, position_ms INTEGER NOT NULL, dirty INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(scope,title_key))")
        db.execSQL("CREATE TABLE legacy_imports (scope TEXT PRIMARY KEY, import_id TEXT NOT NULL, started_at INTEGER NOT NULL)")
        createPlaybackFence(db)
        createIdentity(db)
    }

    /**
     * Only upgrades from version 1 or 2 to 3 are accepted; any other pair throws instead of
     * guessing a migration.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (newVersion != 3 || oldVersion !in 1..2) {
            throw IllegalArgumentException("Account library schema requires explicit migration")
        }
        // Version 1 had no dirty column, so every carried-over row gets dirty=2; resumeDirty
        // treats any nonzero value as dirty, and setResume only ever writes 0 or 1.
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE resume ADD COLUMN dirty INTEGER NOT NULL DEFAULT 0")
            db.execSQL("UPDATE resume SET dirty=2")
        } else db.execSQL("UPDATE resume SET dirty=2 WHERE dirty=1")
        // Both tables are created with plain CREATE TABLE, so they must not exist yet in version 1
        // or 2 databases.
        createPlaybackFence(db)
        createIdentity(db)
    }

    /** The ids a scope's sync requests carry: client_id per scope, install_id shared by every scope. */
    private fun createIdentity(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE identity (scope TEXT PRIMARY KEY, client_id TEXT NOT NULL, install_id TEXT NOT NULL)")
    }

    /**
     * Reuses the install_id of any existing row, so every scope shares one install id, while each
     * scope gets its own random client id; CONFLICT_IGNORE keeps an existing row, so repeated
     * calls change nothing.
     */
    private fun ensureIdentity(db: SQLiteDatabase, scope: String) {
        val install = db.rawQuery("SELECT install_id FROM identity LIMIT 1", null).use { if (it.moveToFirst()) it.getString(0) else null }
        db.insertWithOnConflict("identity", null, ContentValues().apply {
            put("scope", scope)
            put("client_id", UUID.randomUUID().toString())
            put("install_id", install ?: UUID.randomUUID().toString())
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    private fun createPlaybackFence(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE playback_fence (" +
                "scope TEXT PRIMARY KEY, blocked INTEGER NOT NULL DEFAULT 0)"
        )
    }

    /**
     * A scope with no fence row reads as not blocked.
     */
    fun playbackBlocked(db: SQLiteDatabase, scope: String): Boolean =
        db.rawQuery("SELECT blocked FROM playback_fence WHERE scope=?", arrayOf(scope)).use {
            it.moveToFirst() && it.getInt(0) != 0
        }

    /**
     * Replaces the scope's row, so the last call wins.
     */
    fun setPlaybackBlocked(db: SQLiteDatabase, scope: String, blocked: Boolean) {
        db.insertWithOnConflict("playback_fence", null, ContentValues().apply {
            put("scope", scope)
            put("blocked", if (blocked) 1 else 0)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Commits only if body returns normally; an exception ends the transaction without marking it
     * successful, rolling it back, and propagates to the caller.
     */
    fun <T> tx(body: (SQLiteDatabase) -> T): T { val db = writableDatabase; db.beginTransaction(); try { val r = body(db); db.setTransactionSuccessful(); return r } finally { db.endTransaction() } }

    /**
     * Returns null when the scope has no record for this type and key.
     */
    fun item(db: SQLiteDatabase, scope: String, type: String, key: String): Item? = db.rawQuery("SELECT revision,server_json,local_json FROM records WHERE scope=? AND record_type=? AND target_key=?", arrayOf(scope,type,key)).use {
        if (it.moveToFirst()) Item(it.getLong(0), it.getString(1), it.getString(2)) else null
    }
    /**
     * Newest revision first, ties broken by target key.
     */
    fun items(db: SQLiteDatabase, scope: String, type: String): List<Pair<String, Item>> = db.rawQuery("SELECT target_key,revision,server_json,local_json FROM records WHERE scope=? AND record_type=? ORDER BY revision DESC,target_key", arrayOf(scope,type)).use {
        buildList { while (it.moveToNext()) add(it.getString(0) to Item(it.getLong(1), it.getString(2), it.getString(3))) }
    }
    /**
     * Replaces the whole row, so a null server value erases any stored server JSON.
     */
    fun putItem(db: SQLiteDatabase, scope: String, type: String, key: String, item: Item) { db.insertWithOnConflict("records", null, ContentValues().apply { put("scope",scope); put("record_type",type); put("target_key",key); put("revision",item.revision); put("server_json",item.server); put("local_json",item.local) }, SQLiteDatabase.CONFLICT_REPLACE) }

    /**
     * Rows with status conflict or invalid count as pending too, so they keep protecting the local
     * projection; any such history.clear in the scope marks every progress and selection record as
     * pending.
     */
    fun pendingOn(db: SQLiteDatabase, scope: String, type: String, key: String): Boolean {
        if (type in setOf("progress", "selection") && db.rawQuery("SELECT 1 FROM outbox WHERE scope=? AND kind='history.clear' AND status IN ('pending','conflict','invalid') LIMIT 1", arrayOf(scope)).use { it.moveToFirst() }) return true
        return db.rawQuery("SELECT 1 FROM outbox WHERE scope=? AND record_type=? AND target_key=? AND status IN ('pending','conflict','invalid') LIMIT 1", arrayOf(scope,type,key)).use { it.moveToFirst() }
    }
    /**
     * Latest open operation on the target, ignoring poster updates; for progress and selection
     * only rows after the newest history.clear count. Example: progress at sequence 5 and a clear
     * at 7 give MAX=7, so row 5 is skipped and the result is null.
     */
    fun lastPendingId(db: SQLiteDatabase, scope: String, type: String, key: String): String? = db.rawQuery(
        "SELECT operation_id FROM outbox WHERE scope=? AND record_type=? AND target_key=? " +
            "AND status IN ('pending','conflict','invalid') AND kind!='poster.update' " +
            "AND (? NOT IN ('progress','selection') OR sequence > " +
            "COALESCE((SELECT MAX(sequence) FROM outbox WHERE scope=? AND kind='history.clear'), 0)) " +
            "ORDER BY sequence DESC LIMIT 1",
        arrayOf(scope, type, key, type, scope)
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * Newest history.clear still in the outbox, whatever its status; completed clears are deleted
     * and no longer found.
     */
    private fun lastClearId(db: SQLiteDatabase, scope: String): String? =
        db.rawQuery(
            "SELECT operation_id FROM outbox WHERE scope=? AND kind='history.clear' " +
                "ORDER BY sequence DESC LIMIT 1",
            arrayOf(scope)
        ).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * Operations on the same target are chained through depends_on so each waits for the previous
     * one's acknowledgement; poster updates and untargeted operations never get a parent.
     */
    fun enqueue(db: SQLiteDatabase, scope: String, type: String?, key: String?, kind: String, op: JSONObject) {
        val id = op.getString("operationId")
        val depends = if (kind == "poster.update" || type == null || key == null) {
            null
        } else {
            lastPendingId(db, scope, type, key)
        }
        // Works on a copy, so the caller's JSON keeps no internal markers.
        val stored = JSONObject(op.toString())
        if (
            kind != "favorite.add" &&
            kind != "favorite.remove" &&
            kind != "poster.update"
        ) {
            // Stamps the local id of the newest clear; nextSync swaps it for that clear's
            // acknowledged revision before sending. A new history.clear gets the earlier clear as
            // its barrier the same way.
            lastClearId(db, scope)?.let {
                stored.put("_historyBarrier", it)
            }
        }
        if (
            type in setOf("progress", "selection") &&
            depends == null &&
            stored.has("_historyBarrier") &&
            stored.has("expectedRevision")
        ) {
            // Behind a history clear with no earlier pending operation for this
            // target, the record is expected to start again from revision 0.
            stored.put("expectedRevision", 0L)
        }
        // Throws on a duplicate operation_id; sealed and status take the table defaults.
        db.insertOrThrow("outbox", null, ContentValues().apply {
            put("scope", scope)
            put("operation_id", id)
            put("record_type", type)
            put("target_key", key)
            put("kind", kind)
            put("body", stored.toString())
            put("depends_on", depends)
        })
    }
    /**
     * Coalesces progress: the newest progress row after the latest history.clear is reused only if
     * it is an unsealed, pending playback.progress with the same sessionId. optString gives an
     * empty string when sessionId is missing, so two operations without one also match.
     */
    fun enqueueProgress(db: SQLiteDatabase, scope: String, key: String, operation: JSONObject) {
        val last = db.rawQuery(
            "SELECT operation_id,kind,body,sealed,status FROM outbox " +
                "WHERE scope=? AND record_type='progress' AND target_key=? " +
                "AND sequence > COALESCE((SELECT MAX(sequence) FROM outbox " +
                "WHERE scope=? AND kind='history.clear'),0) " +
                "ORDER BY sequence DESC LIMIT 1",
            arrayOf(scope, key, scope)
        ).use { cursor ->
            if (cursor.moveToFirst() && cursor.getString(1) == "playback.progress" &&
                cursor.getInt(3) == 0 && cursor.getString(4) == "pending" &&
                JSONObject(cursor.getString(2)).optString("sessionId") ==
                operation.optString("sessionId")
            ) cursor.getString(0) to cursor.getString(2) else null
        }
        // No mergeable row, so a new operation is queued with the usual parent and barrier rules.
        if (last == null) {
            enqueue(db, scope, "progress", key, "playback.progress", operation)
            return
        }
        // Merge into the unsent progress operation of the same session,
        // keeping its id and its history clear markers.
        val merged = JSONObject(operation.toString()).put("operationId", last.first)
        val previous = JSONObject(last.second)
        // Only these two fields come from the old body; every other field, expectedRevision
        // included, comes from the new operation.
        if (previous.has("observedHistoryClearRevision")) {
            merged.put("observedHistoryClearRevision", previous.get("observedHistoryClearRevision"))
        }
        previous.optString("_historyBarrier").takeIf { it.isNotEmpty() }?.let {
            merged.put("_historyBarrier", it)
        }
        // The WHERE repeats the merge conditions, so a row sealed or answered in the meantime is
        // left untouched and check then throws IllegalStateException.
        val changed = db.update(
            "outbox",
            ContentValues().apply { put("body", merged.toString()) },
            "scope=? AND operation_id=? AND sealed=0 AND status='pending'",
            arrayOf(scope, last.first)
        )
        check(changed == 1)
    }
    /**
     * Oldest pending operation whose history barrier and dependency are
     * satisfied and which [canSend] accepts.
     */
    fun nextPending(
        db: SQLiteDatabase,
        scope: String,
        canSend: (Pending) -> Boolean = { true }
    ): Pending? {
        // Favorites and poster updates ignore barriers; any other row waits while a history.clear
        // with a lower sequence remains, and a clear waits for every earlier non-exempt row.
        // Example: progress 1, clear 2, favorite.add 3, selection 4 leaves rows 1 and 3 eligible.
        return db.rawQuery(
            "SELECT sequence,operation_id,kind,record_type,target_key,body,sealed,depends_on FROM outbox AS o " +
                "WHERE o.scope=? AND o.status='pending' AND (o.kind IN ('favorite.add','favorite.remove','poster.update') " +
                "OR NOT EXISTS (SELECT 1 FROM outbox AS barrier WHERE barrier.scope=o.scope AND barrier.kind='history.clear' " +
                "AND barrier.sequence<o.sequence)) AND (o.kind!='history.clear' OR NOT EXISTS " +
                "(SELECT 1 FROM outbox AS prior WHERE prior.scope=o.scope AND prior.sequence<o.sequence " +
                "AND prior.kind NOT IN ('favorite.add','favorite.remove','poster.update'))) " +
                "AND (o.depends_on IS NULL OR EXISTS (" +
                "SELECT 1 FROM acknowledgements AS a WHERE a.scope=o.scope AND a.operation_id=o.depends_on" +
                ")) ORDER BY o.sequence",
            arrayOf(scope)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val pending = Pending(
                    cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5),
                    cursor.getInt(6) != 0, cursor.getString(7)
                )
                // Rows that canSend rejects are skipped, not removed, and are offered again on the
                // next call.
                if (canSend(pending)) return pending
            }
            return null
        }
    }
    /**
     * Null when the operation was never acknowledged with a revision, because complete inserts no
     * row when revision is null.
     */
    fun ackRevision(db: SQLiteDatabase, scope: String, id: String): Long? = db.rawQuery("SELECT applied_revision FROM acknowledgements WHERE scope=? AND operation_id=?", arrayOf(scope,id)).use { if (it.moveToFirst()) it.getLong(0) else null }
    /**
     * Sealed bodies are sent as stored on every retry, since nextSync resolves revisions only for
     * unsealed rows.
     */
    fun seal(db: SQLiteDatabase, pending: Pending, body: JSONObject) { db.update("outbox", ContentValues().apply { put("sealed",1); put("body",body.toString()) }, "sequence=?", arrayOf(pending.sequence.toString())) }
    /**
     * applied and duplicate acknowledge and delete the row; conflict and invalid only change
     * status, so the row stays, blocks dependents and is seen by hasProblems; any other status
     * leaves the row pending for a retry.
     */
    fun complete(db: SQLiteDatabase, scope: String, id: String, status: String, revision: Long?) {
        when (status) { "applied", "duplicate" -> {}; "conflict", "invalid" -> { db.update("outbox", ContentValues().apply { put("status",status) }, "scope=? AND operation_id=?", arrayOf(scope,id)); return }; else -> return }
        // CONFLICT_IGNORE keeps the first recorded revision if the same operation is acknowledged
        // twice.
        if (revision != null) db.insertWithOnConflict("acknowledgements", null, ContentValues().apply { put("scope",scope); put("operation_id",id); put("applied_revision",revision) }, SQLiteDatabase.CONFLICT_IGNORE)
        db.delete("outbox", "scope=? AND operation_id=?", arrayOf(scope,id))
    }
    fun hasProblems(db: SQLiteDatabase, scope: String): Boolean = db.rawQuery("SELECT 1 FROM outbox WHERE scope=? AND status IN ('conflict','invalid') LIMIT 1", arrayOf(scope)).use { it.moveToFirst() }

    /**
     * server_cursor is tested with isNull because getLong would read NULL as 0; a missing row
     * gives CursorState(null, 0, null, -1).
     */
    fun cursor(db: SQLiteDatabase, scope: String): CursorState = db.rawQuery("SELECT server_cursor,clear_revision,snapshot_token,snapshot_after FROM cursors WHERE scope=?", arrayOf(scope)).use { if (it.moveToFirst()) CursorState(if (it.isNull(0)) null else it.getLong(0), it.getLong(1), it.getString(2), it.getInt(3)) else CursorState(null, 0, null, -1) }
    /**
     * Writes every field, so callers pass a full state, usually a copy of cursor().
     */
    fun setCursor(db: SQLiteDatabase, scope: String, v: CursorState) { db.insertWithOnConflict("cursors", null, ContentValues().apply { put("scope",scope); put("server_cursor",v.cursor); put("clear_revision",v.clearRevision); put("snapshot_token",v.snapshotToken); put("snapshot_after",v.snapshotAfter) }, SQLiteDatabase.CONFLICT_REPLACE) }
    /** Drops the staged snapshot and leaves neither token nor cursor, so the next request asks for a new snapshot. */
    fun resetCursor(db: SQLiteDatabase, scope: String) {
        clearSnapshot(db, scope)
        setCursor(db, scope, cursor(db, scope).copy(snapshotToken = null, cursor = null, snapshotAfter = -1))
    }

    /**
     * requestContext carries the sent operation's id, and sent is null when the request carries no
     * operation.
     */
    data class SyncBatch(
        val operationsJson: String,
        val cursor: Long?,
        val snapshotToken: String?,
        val snapshotAfter: Int,
        val snapshot: Boolean,
        val requestContext: String?,
        val sent: Pending?,
    )

    /**
     * The next request of a pass: [ready] goes out (at most one operation, none while a snapshot is
     * paged), its barrier and parent revisions resolved from acknowledgements and sealed. Returns
     * null, so nothing is sent, while such a revision is still missing.
     */
    fun nextSync(db: SQLiteDatabase, scope: String, ready: Pending?): SyncBatch? {
        /**
         * Ensures the identity row exists before any request for the scope is built.
         */
        ensureIdentity(db, scope)
        val state = cursor(db, scope)
        /**
         * While a snapshot is being paged no operation is attached.
         */
        val pending = ready.takeIf { state.snapshotToken == null }
        val operations = JSONArray()
        if (pending != null) {
            val request = JSONObject(pending.body)
            if (!pending.sealed) {
                // If the clear named by the barrier has no acknowledged revision yet, the method
                // returns null and leaves the row unsealed for a later pass.
                request.optString("_historyBarrier").takeIf(String::isNotEmpty)?.let { localId ->
                    val revision = ackRevision(db, scope, localId) ?: return null
                    request.put("observedHistoryClearRevision", revision)
                    if (pending.kind == "history.clear") request.put("expectedRevision", revision)
                    request.remove("_historyBarrier")
                }
                // The parent's acknowledged revision becomes expectedRevision. Example: parent
                // acknowledged at revision 12 gives expectedRevision 12.
                pending.parent?.let { localId ->
                    request.put("expectedRevision", ackRevision(db, scope, localId) ?: return null)
                }
                // Sealing stores the resolved body, so a resend carries the same revisions.
                seal(db, pending, request)
            }
            operations.put(request)
        }
        /**
         * The cursor goes out only outside a snapshot; snapshot is true when neither token nor
         * cursor is stored, as after resetCursor.
         */
        return SyncBatch(
            operations.toString(), state.cursor.takeIf { state.snapshotToken == null }, state.snapshotToken,
            state.snapshotAfter, state.snapshotToken == null && state.cursor == null, pending?.id, pending,
        )
    }

    fun clearSnapshot(db: SQLiteDatabase, scope: String) { db.delete("snapshot_items", "scope=?", arrayOf(scope)) }
    /**
     * A later page with the same type and key replaces the staged row.
     */
    fun stageSnapshot(db: SQLiteDatabase, scope: String, type: String, key: String, rev: Long, state: String) { db.insertWithOnConflict("snapshot_items", null, ContentValues().apply { put("scope",scope); put("record_type",type); put("target_key",key); put("revision",rev); put("state_json",state) }, SQLiteDatabase.CONFLICT_REPLACE) }
    /** Applies the staged snapshot, keeping local projections of records with pending operations. */
    @Throws(JSONException::class)
    fun finishSnapshot(db: SQLiteDatabase, scope: String) {
        // Staged items are applied whatever their revision, unlike applyChange, which skips older
        // revisions.
        db.rawQuery("SELECT record_type,target_key,revision,state_json FROM snapshot_items WHERE scope=?", arrayOf(scope)).use { c ->
            while (c.moveToNext()) {
                val type = c.getString(0); val key = c.getString(1); val rev = c.getLong(2); val state = c.getString(3)
                val previous = item(db, scope, type, key)
                // With pending work the previous local projection stays (or the server state when
                // there was none); otherwise preserveLocalPresentation builds it from the new
                // state and the old projection.
                val localText = if (pendingOn(db, scope, type, key)) previous?.local ?: state else preserveLocalPresentation(state, previous?.local)
                putItem(db, scope, type, key, Item(rev, state, localText))
            }
        }
        // Keys are collected first so rows are deleted after this cursor is closed.
        val recordKeys = db.rawQuery(
            "SELECT record_type,target_key FROM records WHERE scope=?", arrayOf(scope)
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getString(1)) } }
        recordKeys.forEach { (type, key) ->
            val present = db.rawQuery(
                "SELECT 1 FROM snapshot_items WHERE scope=? AND record_type=? AND target_key=?",
                arrayOf(scope, type, key)
            ).use { it.moveToFirst() }
            // Records missing from the snapshot are dropped unless an operation is still pending
            // on them.
            if (!present && !pendingOn(db, scope, type, key)) {
                db.delete("records", "scope=? AND record_type=? AND target_key=?", arrayOf(scope, type, key))
            }
        }
        // Resume positions are reconciled against the updated records before the staging rows are
        // removed.
        reconcileSnapshotResume(db, scope)
        clearSnapshot(db, scope)
    }

    /**
     * Brings resume rows in line with the progress records after a snapshot, leaving dirty rows
     * and titles with pending progress alone.
     */
    @Throws(JSONException::class)
    private fun reconcileSnapshotResume(db: SQLiteDatabase, scope: String) {
        // Maps a content key to the progress record key and its local projection; a later entry
        // with the same content key replaces an earlier one.
        val activeProgressByKey = linkedMapOf<String, Pair<String, JSONObject>>()
        items(db, scope, "progress").forEach { (key, item) ->
            val projection = JSONObject(item.local)
            val target = projection.optJSONObject("target") ?: return@forEach
            val season = target.optInt("season", 0)
            val episode = target.optInt("episode", 0)
            // Episodes get a suffix only when both numbers are positive. Example: season 2,
            // episode 5 gives "#s2e5"; season 0 gives none.
            val suffix = if (season > 0 && episode > 0) "#s${season}e$episode" else ""
            // Both pagePath and dleId are indexed, skipping blank values and the literal "null".
            listOf(target.optString("pagePath"), target.optString("dleId"))
                .filter { it.isNotBlank() && it != "null" }
                .forEach { activeProgressByKey[UrlUtils.contentKey(it + suffix)] = key to projection }
        }
        val existingKeys = db.rawQuery("SELECT title_key FROM resume WHERE scope=?", arrayOf(scope))
            .use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
        existingKeys.forEach { key ->
            val authoritative = activeProgressByKey[UrlUtils.contentKey(key)]
            if (resumeDirty(db, scope, key) ||
                authoritative?.let { pendingOn(db, scope, "progress", it.first) } == true
            ) return@forEach
            // No progress record, or one marked removed or completed, deletes the resume position;
            // otherwise it takes the record's positionMs, 0 when absent, as a clean row.
            if (authoritative == null || authoritative.second.optBoolean("removed") ||
                authoritative.second.optBoolean("completed")
            ) {
                clearResume(db, scope, key)
            } else {
                if (!pendingOn(db, scope, "progress", authoritative.first)) {
                    setResume(db, scope, key, authoritative.second.optLong("positionMs", 0L))
                }
            }
        }
    }

    /**
     * Equal revisions are applied again, older ones ignored. Example: stored 7, incoming 6 is
     * skipped; incoming 7 rewrites the row.
     */
    fun applyChange(db: SQLiteDatabase, scope: String, type: String, key: String, revision: Long, state: String) {
        val previous = item(db, scope, type, key)
        if (previous != null && revision < previous.revision) return
        val localText = if (pendingOn(db, scope, type, key)) previous?.local ?: state else preserveLocalPresentation(state, previous?.local)
        putItem(db, scope, type, key, Item(revision, state, localText))
    }

    /**
     * Replaces the row; dirty is stored as 1 or 0.
     */
    fun setResume(
        db: SQLiteDatabase,
        scope: String,
        key: String,
        pos: Long,
        dirty: Boolean = false
    ) {
        db.insertWithOnConflict(
            "resume", null,
            ContentValues().apply {
                put("scope", scope)
                put("title_key", key)
                put("position_ms", pos)
                put("dirty", if (dirty) 1 else 0)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    fun resumeDirty(db: SQLiteDatabase, scope: String, key: String): Boolean =
        db.rawQuery(
            "SELECT dirty FROM resume WHERE scope=? AND title_key=?",
            arrayOf(scope, key)
        ).use { it.moveToFirst() && it.getInt(0) != 0 }

    /**
     * Negative stored positions read as null, the same as a missing row.
     */
    fun getResume(db: SQLiteDatabase, scope: String, key: String): Long? = db.rawQuery("SELECT position_ms FROM resume WHERE scope=? AND title_key=?", arrayOf(scope,key)).use { if (it.moveToFirst()) it.getLong(0).takeIf { p -> p >= 0 } else null }
    fun clearResume(db: SQLiteDatabase, scope: String, key: String) { db.delete("resume", "scope=? AND title_key=?", arrayOf(scope,key)) }
}
