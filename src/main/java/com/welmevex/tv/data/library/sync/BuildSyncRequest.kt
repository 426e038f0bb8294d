/*
 * Builds the JSON body for one sync round: it carries the snapshot token or else the cursor, plus
 * at most one ready outbox operation, taken only when no snapshot is open. Unsealed operations get
 * their revision fields filled from acknowledged revisions and are sealed before sending. The
 * result pairs the body with the operation's id, or is null when a needed revision is not yet
 * known.
 */
package com.welmevex.tv.data.library.sync

import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject

private class BuildSyncRequest(private val coordinator: AccountLibraryCoordinator, private val scope: String) : (SQLiteDatabase) -> Pair<JSONObject, String?>? {
    override fun invoke(db: SQLiteDatabase): Pair<JSONObject, String?>? {
        val state = coordinator.database.cursor(db, scope)
        val pending = if (state.snapshotToken == null) coordinator.nextReadyPending(db, scope) else null
        val body = JSONObject().put("protocolVersion", 1).put("pageLimit", 100)
        if (state.snapshotToken != null) {
            body.put("snapshotToken", state.snapshotToken).put("snapshotAfter", state.snapshotAfter)
        } else if (state.cursor != null) {
            body.put("cursor", state.cursor)
        }
        if (pending != null) {
            val request = JSONObject(pending.body)
            if (!pending.sealed) {
                request.optString("_historyBarrier").takeIf(String::isNotEmpty)?.let { localId ->
                    val revision = coordinator.database.ackRevision(db, scope, localId) ?: return null
                    request.put("observedHistoryClearRevision", revision)
                    if (pending.kind == "history.clear") request.put("expectedRevision", revision)
                    request.remove("_historyBarrier")
                }
                pending.parent?.let { localId ->
                    val revision = coordinator.database.ackRevision(db, scope, localId) ?: return null
                    request.put("expectedRevision", revision)
                }
                coordinator.database.seal(db, pending, request)
                // For progress operations, the active playback session with the same sessionId has
                // its next delivery pushed ten seconds out on the elapsed-realtime clock.
                if (pending.kind == "playback.progress") {
                    pending.key?.let { key ->
                        coordinator.activePlayback[key]
                            ?.takeIf { it.id == request.optString("sessionId") }
                            ?.nextDeliveryAt = SystemClock.elapsedRealtime() + 10_000L
                    }
                }
            }
            body.put("operations", JSONArray().put(request))
        } else {
            body.put("operations", JSONArray())
        }
        return body to pending?.id
    }
}
