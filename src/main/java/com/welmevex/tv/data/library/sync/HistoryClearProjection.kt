package com.welmevex.tv.data.library.sync

/**
 * Rejects position-bearing records (progress and selection) while a history clear is
 * unconfirmed, or when their revision does not exceed a confirmed clear revision.
 */
object HistoryClearProjection {
    /**
     * A clearRevision of 0 or less means no confirmed clear. Revision 5 against clear 5 is
     * rejected.
     */
    fun reject(type: String, revision: Long, clearRevision: Long, clearUnconfirmed: Boolean): Boolean =
        (type == "progress" || type == "selection")
            && (clearUnconfirmed || clearRevision > 0 && revision <= clearRevision)
}
