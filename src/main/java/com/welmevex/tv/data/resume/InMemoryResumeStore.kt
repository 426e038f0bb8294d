/*
 * Keeps resume positions in a concurrent map under UrlUtils.contentKey of each id, and reads or
 * clears the raw id too when it differs.
 */
package com.welmevex.tv.data.resume

import com.welmevex.tv.data.util.UrlUtils
import java.util.concurrent.ConcurrentHashMap

/** Volatile in-memory implementation for resume positions. */
class InMemoryResumeStore : ResumeStore {
    private val positions = ConcurrentHashMap<String, Long>()

    override fun save(movieId: String, positionMs: Long) {
        positions[UrlUtils.contentKey(movieId)] = positionMs
    }

    override fun load(movieId: String): Long? {
        val key = UrlUtils.contentKey(movieId)
        positions[key]?.let { return it }
        // Falls back to an entry under the raw id; this is skipped when the raw id equals the key,
        // since that was already checked.
        return if (key != movieId) positions[movieId] else null
    }

    override fun clear(movieId: String) {
        val key = UrlUtils.contentKey(movieId)
        positions.remove(key)
        if (key != movieId) positions.remove(movieId)
    }
}
