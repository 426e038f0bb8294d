/*
 * Applies one sync response to the scope and reports whether another sync round should follow.
 */
package com.welmevex.tv.data.library.sync

import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject

private class ShouldContinueSync(private val coordinator: AccountLibraryCoordinator, private val scope: String, private val request: Pair<JSONObject, String?>, private val response: JSONObject) : (SQLiteDatabase) -> Boolean {
    override fun invoke(db: SQLiteDatabase): Boolean {
        coordinator.applyResponse(db, scope, request.first, response)
        val state = coordinator.database.cursor(db, scope)
        // Because && binds tighter than ||, the last clause is true when the request had no cursor
        // or had a snapshot token, and no snapshot is open now.
        return coordinator.nextReadyPending(db, scope) != null || state.snapshotToken != null ||
            response.optBoolean("hasMore", false) ||
            (!request.first.has("cursor") || request.first.has("snapshotToken")) &&
            state.snapshotToken == null
    }
}
