/*
 * Clears resume positions for the given title keys in one scope by writing -1 marked dirty, and a
 * negative position reads as removed.
 */
package com.welmevex.tv.data.library.sync

import android.database.sqlite.SQLiteDatabase

private class ClearResumeAction(private val keys: Set<String>, private val coordinator: AccountLibraryCoordinator, private val id: String) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        for (key in keys) {
            coordinator.database.setResume(db, id, key, -1L, dirty = true)
        }
    }
}
