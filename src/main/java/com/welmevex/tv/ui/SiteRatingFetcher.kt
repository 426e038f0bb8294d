/*
 * Loads a movie's site rating from its page URL through the client, returning null when the
 * details request throws.
 */
package com.welmevex.tv.ui

import com.welmevex.tv.data.client.WelmevexClient
import java.util.concurrent.CancellationException

class SiteRatingFetcher(private val client: WelmevexClient) : suspend (String) -> Double? {
    override suspend fun invoke(pageUrl: String): Double? = try {
        client.getMovieDetails(pageUrl, false).siteRating
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}
