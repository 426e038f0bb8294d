/*
 * Fills in a missing posterUrl on each row's local JSON state from the coordinator's poster index
 * and writes the item back through the given database handle.
 */
package com.welmevex.tv.data.library.sync

import android.database.sqlite.SQLiteDatabase

private class BackfillPostersAction(private val rows: List<AccountLibraryCoordinator.PosterBackfillRow>, private val coordinator: AccountLibraryCoordinator, private val scope: String) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        for (row in rows) {
            if (row.state.optString("posterUrl").isNotBlank()) {
                continue
            }
            val poster = coordinator.posterIndex.lookup(row.titleKey, row.dleId)
            if (poster.isBlank()) {
                continue
            }
            // Rows whose item no longer exists are skipped before the state is mutated.
            val current = coordinator.database.item(db, scope, row.type, row.key) ?: continue
            row.state.put("posterUrl", poster)
            coordinator.database.putItem(db, scope, row.type, row.key, current.copy(local = row.state.toString()))
        }
    }
}
