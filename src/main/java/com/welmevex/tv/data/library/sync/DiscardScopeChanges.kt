/*
 * Throws away all unsent local changes for one scope. It empties the scope's outbox and resume
 * rows, reverts the records the server knows to their server value and deletes the rest. It then
 * resets the snapshot and cursor state so the next sync starts over.
 */
package com.welmevex.tv.data.library.sync

import android.database.sqlite.SQLiteDatabase

internal class DiscardScopeChanges(private val id: String, private val coordinator: AccountLibraryCoordinator) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        db.delete("outbox", "scope=?", arrayOf(id))
        for (type in listOf("favorite", "progress", "episode", "selection")) {
            for ((key, item) in coordinator.database.items(db, id, type)) {
                // Records with no server copy exist only locally, so they are deleted outright.
                if (item.server == null) {
                    db.delete("records", "scope=? AND record_type=? AND target_key=?", arrayOf(id, type, key))
                    continue
                }
                coordinator.database.putItem(db, id, type, key, item.copy(local = preserveLocalPresentation(item.server, item.local)))
            }
        }
        db.delete("resume", "scope=?", arrayOf(id))
        coordinator.database.clearSnapshot(db, id)
        val state = coordinator.database.cursor(db, id)
        coordinator.database.setCursor(db, id, state.copy(snapshotToken = null, cursor = null, snapshotAfter = -1))
    }
}
