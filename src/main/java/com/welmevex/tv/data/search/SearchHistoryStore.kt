package com.welmevex.tv.data.search

/**
 * Stores the user's recent search terms.
 */
interface SearchHistoryStore {
    /** Newest first. */
    fun list(): List<String>

    /** Add [query] (trimmed, non-blank) to the top of history (deduped). */
    fun add(query: String)

    /** Remove a single term (case-insensitive trim match). */
    fun remove(query: String)

    /**
     * Removes every stored term, so list() returns an empty list afterwards.
     */
    fun clear()
}
