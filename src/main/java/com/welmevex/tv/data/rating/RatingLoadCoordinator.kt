/*
 * Runs one rating fetch per movie key at a time, with at most maxConcurrent fetches holding a
 * permit together.
 */
package com.welmevex.tv.data.rating

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Per-title deduplication + global cap on concurrent rating fetches.
 */
class RatingLoadCoordinator(maxConcurrent: Int = DEFAULT_MAX_CONCURRENT) {
    init {
        require(maxConcurrent > 0) { "maxConcurrent must be positive" }
    }

    private val semaphore = Semaphore(maxConcurrent)
    private val inFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()

    suspend fun load(movieKey: String, fetch: suspend () -> Double?): Double? {
        if (movieKey.isBlank()) return null
        // A second caller for a running key gets null at once rather than waiting for the first
        // result.
        if (!inFlight.add(movieKey)) return null
        return try {
            semaphore.withPermit {
                fetch()
            }
        } finally {
            // Kept in finally so a failing or cancelled fetch still frees the key for a later
            // retry.
            inFlight.remove(movieKey)
        }
    }

    fun isInFlight(movieKey: String): Boolean = inFlight.contains(movieKey)

    companion object {
        const val DEFAULT_MAX_CONCURRENT = 3
    }
}
