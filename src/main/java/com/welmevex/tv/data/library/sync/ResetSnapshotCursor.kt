/*
 * Drops the snapshot for the identity held in the shared reference and resets its cursor state: no
 * token, no cursor and snapshotAfter -1.
 */
package com.welmevex.tv.data.library.sync

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.Ref

private class ResetSnapshotCursor(private val coordinator: AccountLibraryCoordinator, private val identity: Ref.ObjectRef<String>) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        // The identity is read from the reference when the action runs, not when it is built.
        coordinator.database.clearSnapshot(db, identity.element)
        val state = coordinator.database.cursor(db, identity.element!!)
        coordinator.database.setCursor(db, identity.element!!, state.copy(snapshotToken = null, cursor = null, snapshotAfter = -1))
    }
}
