/*
 * Deletes every poster.update outbox entry for one scope and returns how many rows were removed.
 */
package com.welmevex.tv.data.library.sync

import android.database.sqlite.SQLiteDatabase

private class ClearPosterUpdates(private val scope: String) : (SQLiteDatabase) -> Int {
    override fun invoke(db: SQLiteDatabase) = db.delete("outbox", "scope=? AND kind='poster.update'", arrayOf(scope))
}
