/*
 * Caches movie details per URL for a limited time and merges concurrent loads of the same URL and
 * access flag into one shared deferred that runs in a supervised worker scope. A second map
 * records URLs marked restricted, and whether a URL is in that map is the flag passed to the
 * loader. Both maps and all pending loads belong to one context value. When a caller's context
 * differs, or on clear and close, everything is dropped, the generation advances and pending loads
 * are cancelled, so late results are discarded. One lock guards all shared state.
 */
package com.welmevex.tv.siteaccess

import com.welmevex.tv.data.model.MovieDetails
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

class MovieDetailsStore(
    scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
    private val detailsTtlMs: Long = 30_000,
    private val restrictedTtlMs: Long = 600_000,
    private val maxEntries: Int = 32,
    private val maxRestrictedEntries: Int = 128,
    private val maxInFlight: Int = 8,
    private val requestTimeoutMs: Long = 90_000
) : Closeable {
    private data class FlightKey(
        val url: String,
        val allowSiteAccess: Boolean
    )

    private data class Entry(
        val details: MovieDetails,
        val expires: Long
    )

    // The SupervisorJob is a child of the caller scope's Job, so one failed load does not cancel
    // the others, while cancelling the parent still cancels them all.
    private val workerScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))

    private val lock = Any()
    private val details = LinkedHashMap<String, Entry>()
    private val flights = mutableMapOf<FlightKey, Deferred<MovieDetails>>()
    private val restricted = LinkedHashMap<String, Long>()
    // Incremented on every reset; a load compares the value it captured against this before it
    // writes its result.
    private var generation = 0L
    private var context: Any? = null
    private var closed = false

    init {
        require(
            detailsTtlMs > 0 &&
                restrictedTtlMs > 0 &&
                maxEntries > 0 &&
                maxRestrictedEntries > 0 &&
                maxInFlight > 0 &&
                requestTimeoutMs > 0
        )
    }

    internal suspend fun get(
        url: String,
        allowSiteAccess: Boolean,
        contextProvider: () -> Any?,
        load: suspend (Boolean) -> MovieDetails
    ): MovieDetails {
        coroutineContext.ensureActive()
        val expectedContext = contextProvider()
        val flight = synchronized(lock) {
            check(!closed) { "Details store is closed" }
            if (this.context != expectedContext) resetLocked(expectedContext)
            val current = nowMs()
            // Expiry is checked on each call: with the 30_000 default, an entry written at 1_000
            // expires at 31_000 and is removed once current reaches 31_000.
            details.entries.removeAll { it.value.expires <= current }
            restricted.entries.removeAll { it.value <= current }
            details[url]?.let {
                if (contextProvider() != expectedContext) throw CancellationException("Movie session changed")
                return it.details
            }
            val key = FlightKey(url = url, allowSiteAccess = allowSiteAccess)
            flights[key] ?: run {
                if (flights.size >= maxInFlight) {
                    throw movieLoadingFailure()
                }
                val requestGeneration = generation
                // The loader receives whether the URL is in the restricted map; allowSiteAccess
                // only keeps flights apart.
                val hasSiteAccess = restricted.containsKey(url)
                // Started lazily, so the load begins only when the first caller awaits it, after
                // the lock is released.
                val next = workerScope.async(start = CoroutineStart.LAZY) {
                    val loaded = withTimeoutOrNull(requestTimeoutMs) {
                        val movie = load(hasSiteAccess)
                        if (movie.title.isBlank()) throw IOException("Movie details are empty")
                        synchronized(lock) {
                            // If a reset happened after the flight began, or the context changed,
                            // the result is discarded instead of cached.
                            if (requestGeneration != generation || contextProvider() != expectedContext) {
                                throw CancellationException("Movie session changed")
                            }
                            // Removing before putting moves the URL to the end of insertion order,
                            // so trim evicts the least recently written entries first.
                            details.remove(url)
                            details[url] = Entry(movie, nowMs() + detailsTtlMs)
                            trim(details, maxEntries)
                        }
                        movie
                    } ?: throw movieLoadingFailure()
                    loaded
                }
                flights[key] = next
                // The identity check stops a finishing flight from removing a newer flight stored
                // under the same key after a reset.
                next.invokeOnCompletion {
                    synchronized(lock) {
                        if (flights[key] === next) flights.remove(key)
                    }
                }
                next
            }
        }
        val loaded = flight.await()
        // The store is reset only if it still holds this caller's context, so a newer context set
        // by another caller is left in place.
        if (contextProvider() != expectedContext) {
            synchronized(lock) {
                if (this.context == expectedContext) resetLocked(null)
            }
            throw CancellationException("Movie session changed")
        }
        return loaded
    }

    internal fun rememberRestricted(url: String, expectedContext: Any?) {
        synchronized(lock) {
            // Marks from a stale context, or made after close, are ignored.
            if (closed || context != expectedContext) return
            restricted.remove(url)
            restricted[url] = nowMs() + restrictedTtlMs
            trim(restricted, maxRestrictedEntries)
        }
    }

    fun clear() {
        synchronized(lock) { resetLocked(null) }
    }

    override fun close() {
        synchronized(lock) {
            closed = true
            resetLocked(null)
            workerScope.cancel()
        }
    }

    private fun resetLocked(nextContext: Any?) {
        generation++
        context = nextContext
        details.clear()
        restricted.clear()
        // The map is copied and cleared before cancelling, so completion handlers that run during
        // cancel find no entry to remove.
        val pending = flights.values.toList()
        flights.clear()
        pending.forEach { it.cancel(CancellationException("Movie session changed")) }
    }

    // Drops the oldest entries until the map fits the capacity.
    private fun <K, V> trim(map: LinkedHashMap<K, V>, max: Int) {
        while (map.size > max) map.remove(map.keys.first())
    }
}
