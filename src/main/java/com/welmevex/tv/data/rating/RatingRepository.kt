package com.welmevex.tv.data.rating

import android.util.Log
import com.welmevex.tv.data.util.UrlUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Resolves Kinopoisk and site ratings, caching them for 7 days.
 *
 * Flow:
 *  pageUrl → kpId mapping → kpRating (cache 7d) → fetch XML if stale.
 */
class RatingRepository(
    private val cache: RatingCache,
    internal val okHttpClient: OkHttpClient,
    private val clock: () -> Long = { System.currentTimeMillis() },
    fetchXml: (suspend (kpId: Int) -> String?)? = null,
) {
    private val xmlFetcher: suspend (Int) -> String? =
        fetchXml ?: { kpId -> defaultFetchRating(kpId) }

    /**
     * Resolve the Kinopoisk rating for [kpId] and remember the mapping from
     * [pageUrl] to it. Returns null when the fetch or the parse fails.
     */
    suspend fun ratingForMovie(pageUrl: String, kpId: Int): Double? {
        val key = movieKey(pageUrl)
        // The mapping is saved before any fetch, even one that later fails. This lets
        // cachedRatingForMovie fall back to the Kinopoisk cache by page key.
        if (key.isNotBlank()) cache.putMovieKpId(key, kpId)

        val cached = cache.kpRating(kpId)
        if (cached != null && !isStale(cached)) return display(cached)

        // Fetch or parse failures are not cached, so the next call fetches again.
        val xml = try {
            xmlFetcher(kpId)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        } ?: return null
        val parsed = KinopoiskRatingParser.parse(xml) ?: return null
        cache.putKpRating(kpId, CachedRating(parsed.kp, parsed.imdb, clock()))
        return KinopoiskRatingParser.displayValue(parsed)
    }

    /**
     * Synchronous rating lookup — no network. Returns cached rating for this
     * article or null if nothing fresh is cached.
     */
    fun cachedRatingForMovie(pageUrl: String): Double? {
        val key = movieKey(pageUrl)
        if (key.isBlank()) return null
        val siteCached = cache.siteRating(key)
        if (siteCached != null && !isStaleSite(siteCached)) {
            return siteCached.rating.takeIf { it > 0 }
        }
        // Fall back to kinopoisk cache if we already resolved the mapping.
        val kpId = cache.kpIdForMovie(key) ?: return null
        val kpCached = cache.kpRating(kpId) ?: return null
        return if (isStale(kpCached)) null else display(kpCached)
    }

    /**
     * Fetch the site rating for this article and cache it. Returns the cached
     * value without fetching if we already have a fresh rating.
     */
    suspend fun prefetchSiteRating(
        pageUrl: String,
        fetchSiteRating: suspend (String) -> Double?,
    ): Double? {
        val key = movieKey(pageUrl)
        if (key.isBlank()) return null

        val cached = cache.siteRating(key)
        if (cached != null && !isStaleSite(cached)) {
            return cached.rating.takeIf { it > 0 }
        }

        val fresh = try {
            fetchSiteRating(pageUrl)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        // A failed or empty fetch is stored as 0.0, so it is not retried until the TTL passes. The
        // takeIf checks on the read paths turn that 0.0 back into null.
        cache.putSiteRating(key, CachedSiteRating(fresh ?: 0.0, clock()))
        Log.d("Welmevex", "Site rating prefetched: key=$key rating=$fresh")
        return fresh
    }

    private fun isStaleSite(cached: CachedSiteRating): Boolean =
        clock() - cached.ts > TTL_MS

    // The cache keeps only kp and imdb, so 0 fills the third Rating field.
    private fun display(cached: CachedRating): Double? =
        KinopoiskRatingParser.displayValue(KinopoiskRatingParser.Rating(cached.kp, cached.imdb, 0))

    private fun isStale(cached: CachedRating): Boolean {
        // An age of exactly TTL_MS still counts as fresh. A clock that moved backwards gives a
        // negative age, which also counts as fresh.
        val age = clock() - cached.ts
        return age > TTL_MS
    }

    // execute() blocks, so it runs on the IO dispatcher. Non-2xx responses give null.
    private suspend fun defaultFetchRating(kpId: Int): String? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(RATING_URL.format(kpId))
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36")
                .build()
            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) null else response.body?.string()
            }
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        /**
         * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
         */
        const val TTL_MS = 7L * 24 * 60 * 60 * 1000  // 7 days
        private const val RATING_URL = "https://rating.kinopoisk.ru/%d.xml"

        /**
         * Stable key for cache lookups. Ignores #episode fragments and
         * delegates core normalization to [UrlUtils.contentKey].
         */
        fun movieKey(pageUrl: String): String {
            // With no '#', the whole URL is kept.
            val base = pageUrl.substringBefore('#')  // strip episode fragment
            return UrlUtils.contentKey(base)
        }
    }
}
