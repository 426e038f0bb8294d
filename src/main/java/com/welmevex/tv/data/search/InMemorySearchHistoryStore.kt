/*
 * Keeps up to maxItems trimmed search terms in a deque, newest first; repeats are matched ignoring
 * case.
 */
package com.welmevex.tv.data.search

import kotlin.collections.ArrayDeque

/** Volatile in-memory store for search terms. */
class InMemorySearchHistoryStore(
    private val maxItems: Int = 20
) : SearchHistoryStore {

    private val items = ArrayDeque<String>()

    override fun list(): List<String> = items.toList()

    override fun add(query: String) {
        val q = query.trim()
        if (q.isEmpty()) return
        // Removing any case-insensitive match before addFirst moves a repeated term to the top
        // with its latest casing.
        items.removeAll { it.equals(q, ignoreCase = true) }
        items.addFirst(q)
        // Drops the oldest entries from the end.
        while (items.size > maxItems) items.removeLast()
    }

    override fun remove(query: String) {
        val trimmed = query.trim()
        items.removeAll { it.equals(trimmed, ignoreCase = true) }
    }

    override fun clear() {
        items.clear()
    }
}
