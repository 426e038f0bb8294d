// Stand-in for the account server's library sync (POST /v1/me/library/sync), plugged into the
// account server stand-in's `libraryHandler`. Not the real service: a small in-memory server that
// keeps each user's records (favorite, progress, episode, selection) with revisions, applies the
// operations of each request (applied / duplicate / conflict / invalid), returns the changes after a
// cursor in pages, serves snapshots in pages under a token that expires (410
// library_snapshot_expired), and clears history.
package com.welmevex.stubs.account

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class LibrarySyncStand(
    private val maxPage: Int = 100,
    private val snapshotTtlMs: Long = 600_000L,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private class Failure(val status: Int, val code: String) : Exception(code)
    /** [revision]: the record's version (expected by operations); [seq]: its place in the change feed. */
    private class Record(val type: String, val key: String, val revision: Long, val seq: Long, val state: JSONObject)
    private class Snapshot(val items: List<Record>, val cursor: Long, val createdAt: Long)
    private class User {
        var revision = 0L
        var clearRevision = 0L
        val records = sortedMapOf<String, Record>()
        val results = HashMap<String, JSONObject>()
        val snapshots = HashMap<String, Snapshot>()
        val lastEvent = HashMap<String, Long>()
    }

    private val users = HashMap<String, User>()

    /** Answers one sync request of [userId]; fits `AccountServerStandIn.libraryHandler`. */
    @Synchronized
    fun reply(userId: String, body: JSONObject): AccountServerStandIn.Reply = try {
        AccountServerStandIn.Reply.json(sync(users.getOrPut(userId, ::User), body))
    } catch (failure: Failure) {
        AccountServerStandIn.Reply.error(failure.status, failure.code)
    }

    /** The user's current record states by "type|targetKey" (for tests reading the server side). */
    @Synchronized
    fun records(userId: String): Map<String, JSONObject> =
        users[userId]?.records.orEmpty().mapValues { JSONObject(it.value.state.toString()) }

    private fun sync(user: User, body: JSONObject): JSONObject {
        if (body.optInt("protocolVersion") != 1) throw Failure(400, "unsupported_protocol")
        val limit = body.optInt("pageLimit", maxPage).coerceIn(1, maxPage)
        val operations = body.optJSONArray("operations") ?: JSONArray()
        val results = JSONArray()
        for (i in 0 until operations.length()) results.put(apply(user, operations.optJSONObject(i) ?: JSONObject()))
        val response = JSONObject().put("protocolVersion", 1).put("posterMetadata", 1).put("results", results)
        val changes = JSONArray()
        val token = body.optString("snapshotToken").takeIf { body.has("snapshotToken") && it.isNotEmpty() }
        if (token != null || !body.has("cursor")) {
            user.snapshots.values.removeAll { clock() - it.createdAt > snapshotTtlMs }
            val snapshot = if (token == null) {
                Snapshot(user.records.values.toList(), user.revision, clock())
            } else {
                user.snapshots[token] ?: throw Failure(410, "library_snapshot_expired")
            }
            val from = if (token == null) 0 else body.optInt("snapshotAfter", -1) + 1
            val page = snapshot.items.drop(from).take(limit)
            page.forEach { changes.put(change("snapshot", it)) }
            val after = from + page.size - 1
            if (after + 1 < snapshot.items.size) {
                val next = token ?: UUID.randomUUID().toString().also { user.snapshots[it] = snapshot }
                response.put("snapshotToken", next).put("snapshotAfter", after)
            } else {
                token?.let(user.snapshots::remove)
                response.put("nextCursor", snapshot.cursor)
            }
        } else {
            val cursor = body.optLong("cursor")
            val pending = user.records.values.filter { it.seq > cursor }.map { it.seq to change("record", it) } +
                listOfNotNull(
                    (user.clearRevision to JSONObject().put("kind", "history.clear").put("revision", user.clearRevision))
                        .takeIf { user.clearRevision > cursor },
                )
            val page = pending.sortedBy { it.first }.take(limit)
            page.forEach { changes.put(it.second) }
            response.put("nextCursor", page.lastOrNull()?.first ?: maxOf(cursor, user.revision))
                .put("hasMore", pending.size > page.size)
        }
        return response.put("changes", changes).put("historyClearRevision", user.clearRevision)
    }

    private fun change(kind: String, record: Record) = JSONObject()
        .put("kind", kind)
        .put("recordType", record.type)
        .put("targetKey", record.key)
        .put("revision", record.revision)
        .put("state", JSONObject(record.state.toString()))

    private fun apply(user: User, op: JSONObject): JSONObject {
        val id = op.optString("operationId")
        val result = JSONObject().put("operationId", id)
        if (id.isBlank()) return result.put("status", "invalid")
        user.results[id]?.let { return JSONObject(it.toString()).put("status", "duplicate") }
        val kind = op.optString("kind")
        if (kind == "history.clear") {
            if (op.optLong("expectedRevision", user.clearRevision) != user.clearRevision) {
                return result.put("status", "conflict").put("currentRevision", user.clearRevision)
            }
            user.revision += 1
            user.clearRevision = user.revision
            user.records.values.removeAll { it.type == "progress" || it.type == "selection" }
            return remember(user, id, result.put("status", "applied").put("revision", user.revision))
        }
        val target = op.optJSONObject("target") ?: return result.put("status", "invalid")
        val dleId = target.optString("dleId").takeIf { it.matches(Regex("[1-9][0-9]{0,17}")) }
        val path = target.optString("pagePath").takeIf { it.startsWith("/") }
        if (target.optString("namespace") != "dle" || dleId == null && path == null) return result.put("status", "invalid")
        val season = target.optInt("season", 0)
        val episode = target.optInt("episode", 0)
        val baseKey = "dle:" + if (dleId != null) "i:$dleId" else "p:$path"
        val fullKey = if (season > 0 && episode > 0) "$baseKey:s${season}e$episode" else baseKey
        val type = when (kind) {
            "favorite.add", "favorite.remove" -> "favorite"
            "series.selectEpisode" -> "selection"
            "episode.markWatched", "episode.unmarkWatched" -> "episode"
            "playback.start", "playback.progress", "history.remove" -> "progress"
            "poster.update" -> op.optString("recordType")
            else -> return result.put("status", "invalid")
        }
        val key = if (type == "favorite" || type == "selection") baseKey else fullKey
        if (type !in setOf("favorite", "progress") && kind == "poster.update" || type == "episode" && fullKey == baseKey ||
            type == "selection" && fullKey == baseKey
        ) {
            return result.put("status", "invalid")
        }
        val current = user.records["$type|$key"]
        val currentRevision = current?.revision ?: 0L
        val staleHistory = (type == "progress" || type == "selection") &&
            op.has("observedHistoryClearRevision") && op.optLong("observedHistoryClearRevision") < user.clearRevision
        if (op.has("expectedRevision") && op.optLong("expectedRevision") != currentRevision || staleHistory) {
            result.put("status", "conflict").put("currentRevision", currentRevision)
            return current?.let { result.put("currentState", JSONObject(it.state.toString())) } ?: result
        }
        val session = op.optString("sessionId")
        if (kind == "playback.progress" && op.optLong("eventSeq") <= (user.lastEvent[session] ?: 0L)) {
            return remember(user, id, result.put("status", "duplicate").put("revision", currentRevision))
        }
        val previous = current?.state ?: JSONObject()
        val title = op.optString("title").ifBlank { previous.optString("title") }
        val state = JSONObject().put("target", JSONObject(target.toString()))
        if (title.isNotBlank()) state.put("title", title)
        previous.optString("posterUrl").takeIf { it.isNotBlank() }?.let { state.put("posterUrl", it) }
        when (kind) {
            "favorite.add", "favorite.remove" -> state.put("present", kind == "favorite.add")
            "series.selectEpisode" -> state.put("season", season).put("episode", episode)
            "episode.markWatched", "episode.unmarkWatched" -> state.put("watched", kind == "episode.markWatched")
            "history.remove" -> state.put("removed", true).put("positionMs", 0L)
            "playback.start" -> {
                for (name in listOf("positionMs", "durationMs", "completed")) previous.opt(name)?.let { state.put(name, it) }
                state.put("sessionId", session)
            }
            "playback.progress" -> {
                user.lastEvent[session] = op.optLong("eventSeq")
                state.put("positionMs", op.optLong("positionMs").coerceAtLeast(0L))
                    .put("durationMs", op.optLong("durationMs").coerceAtLeast(0L))
                    .put("completed", op.optBoolean("completed"))
                    .put("sessionId", session).put("eventSeq", op.optLong("eventSeq"))
            }
            "poster.update" -> {
                val poster = op.optString("posterUrl")
                if (current == null || !poster.startsWith("https://")) return result.put("status", "invalid")
                previous.keys().forEach { if (it != "posterUrl") state.put(it, previous.get(it)) }
                state.put("posterUrl", poster)
            }
        }
        user.revision += 1
        // A poster is metadata: it moves the record up the change feed but keeps its version.
        val version = if (kind == "poster.update") currentRevision else user.revision
        user.records["$type|$key"] = Record(type, key, version, user.revision, state)
        return remember(user, id, result.put("status", "applied").put("revision", version))
    }

    private fun remember(user: User, id: String, result: JSONObject): JSONObject {
        user.results[id] = JSONObject(result.toString())
        return result
    }
}
