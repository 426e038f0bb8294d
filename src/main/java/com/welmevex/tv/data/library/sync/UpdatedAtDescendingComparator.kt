/*
 * Orders continue-watching entries newest first by comparing updatedAt with the arguments swapped.
 */
package com.welmevex.tv.data.library.sync

import com.welmevex.tv.data.library.ContinueWatchingEntry

private class UpdatedAtDescendingComparator : Comparator<ContinueWatchingEntry> {
    override fun compare(a: ContinueWatchingEntry, b: ContinueWatchingEntry) = compareValues(b.updatedAt, a.updatedAt)
}
