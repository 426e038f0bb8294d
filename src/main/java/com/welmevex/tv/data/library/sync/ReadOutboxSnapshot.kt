/*
 * Reads a scope's pending work as one JSON array: every outbox entry in sequence order, then one
 * local.resume item for each dirty resume row in title-key order. The returned count covers only
 * the outbox entries, and the resume items follow them.
 */
package com.welmevex.tv.data.library.sync

import android.database.sqlite.SQLiteDatabase
import kotlin.io.use
import org.json.JSONArray
import org.json.JSONObject

private class ReadOutboxSnapshot(private val id: String) : (SQLiteDatabase) -> Pair<JSONArray, Int> {
    override fun invoke(db: SQLiteDatabase): Pair<JSONArray, Int> {
        val entries = db.rawQuery(
            "SELECT operation_id,kind,body,status FROM outbox\n                    WHERE scope=? ORDER BY sequence",
            arrayOf(id),
        ).use { cursor ->
            buildList {
                // Each stored body is parsed back into a JSONObject, so a malformed body throws
                // here.
                while (cursor.moveToNext()) add(
                    JSONObject()
                        .put("operationId", cursor.getString(0))
                        .put("kind", cursor.getString(1))
                        .put("body", JSONObject(cursor.getString(2)))
                        .put("status", cursor.getString(3)),
                )
            }
        }
        val operations = JSONArray(entries)
        db.rawQuery(
            "SELECT title_key,position_ms FROM resume WHERE scope=? AND dirty!=0 ORDER BY title_key",
            arrayOf(id),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // A negative stored position is reported as removed, for example -1 gives
                // removed=true with positionMs -1.
                val positionMs = cursor.getLong(1)
                operations.put(
                    JSONObject()
                        .put("kind", "local.resume")
                        .put("titleKey", cursor.getString(0))
                        .put("positionMs", positionMs)
                        .put("removed", positionMs < 0),
                )
            }
        }
        return operations to entries.size
    }
}
