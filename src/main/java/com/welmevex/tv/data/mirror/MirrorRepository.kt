package com.welmevex.tv.data.mirror

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Resolves a working 4k-film.lol mirror domain.
 *
 * Resolution order:
 *   1. Manually entered mirror (user override)
 *   2. Cached last-working mirror
 *   3. Default hardcoded mirror (if alive)
 *   4. Mirror scraped from the Telegram channel page
 *
 * All network / parsing in [resolveMirror] happens on Dispatchers.IO.
 *
 * @param manualMirrorProvider User-entered mirror from settings (null or blank → not used).
 * @param cache Single-value domain cache (defaults to empty [InMemoryMirrorCache]).
 * @param telegramParser Extracts mirror candidates from Telegram channel HTML.
 * @param validator Checks whether a base URL can serve a page.
 * @param pageFetcher Fetches HTML from a URL (default uses OkHttp).
 * @param defaultMirror Fallback mirror.
 * @param telegramChannelUrl URL of the Telegram channel preview page.
 * @param preferSiteAccessMirror Rewrites the legacy mirror to the site-access mirror.
 */
class MirrorRepository(
    private val manualMirrorProvider: () -> String? = { null },
    private val cache: MirrorCache = InMemoryMirrorCache(),
    private val telegramParser: TelegramMirrorParser = TelegramMirrorParser(),
    private val validator: MirrorValidator = HttpMirrorValidator(),
    private val pageFetcher: suspend (String) -> String = { url -> defaultFetchPage(url) },
    private val defaultMirror: String = "https://02.4k-film.lol",
    private val telegramChannelUrl: String = "https://t.me/s/film4konline",
    private val preferSiteAccessMirror: Boolean = false
) {

    /**
     * Resolve the best working mirror.
     *
     * Returns [defaultMirror] without validation if every discovery step fails.
     */
    suspend fun resolveMirror(): String = withContext(Dispatchers.IO) {

        // 1. Manual override
        (try {
            manualMirrorProvider()
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let(::normalizeCandidate)
                ?.takeIf { validator.isAlive(it) }
                ?.also { cache.put(it) }
        } catch (e: Exception) {
            // Any exception in this step, including from the validator or cache, moves on to the
            // next step instead of failing resolution.
            null
        })?.let { return@withContext it }

        // 2. Cached last-working mirror
        (try {
            // The cached value is trimmed but kept unnormalized so it can be compared with the
            // normalized result below.
            val cached = cache.get()?.trim()
            cached?.takeIf { it.isNotEmpty() }?.let(::normalizeCandidate)?.takeIf {
                validator.isAlive(it)
            }?.also { resolvedMirror ->
                if (preferSiteAccessMirror && resolvedMirror != cached) {
                    cache.put(resolvedMirror)
                }
            }
        } catch (e: Exception) {
            null
        })?.let { return@withContext it }

        // 3. Default mirror
        (try {
            normalizeCandidate(defaultMirror).takeIf { validator.isAlive(it) }?.also { cache.put(it) }
        } catch (e: Exception) {
            null
        })?.let { return@withContext it }

        // 4. Telegram channel scraping
        (try {
            val html = pageFetcher(telegramChannelUrl)
            telegramParser.extractCandidates(html)
                .map { candidate -> if (preferSiteAccessMirror) normalizeCandidate(candidate) else candidate }
                .firstNotNullOfOrNull { candidate ->
                    candidate.takeIf { validator.isAlive(it) }?.also { cache.put(it) }
                }
        } catch (e: Exception) {
            null
        })?.let { return@withContext it }

        // 5. Fall back to default without validation
        val fallback = if (preferSiteAccessMirror) normalizeCandidate(defaultMirror) else defaultMirror
        // The unvalidated fallback is still cached, so the next cached-mirror step and
        // cachedOrDefault start from it.
        cache.put(fallback)
        fallback
    }

    /**
     * Returns the manual or cached mirror without network verification, or [defaultMirror].
     */
    fun cachedOrDefault(): String {
        // This makes no network calls. Unlike resolveMirror, a manual or cached value is used even
        // when it is dead.
        return manualMirrorProvider()?.takeIf { it.isNotBlank() }?.let(::normalizeCandidate) ?: cache.get()?.takeIf { it.isNotBlank() }?.let(::normalizeCandidate) ?: normalizeCandidate(defaultMirror)
    }

    private fun normalizeCandidate(domain: String): String {
        val trimmed = domain.trim()
        val withScheme = if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            trimmed
        } else {
            "https://$trimmed"
        }
        // All trailing slashes are stripped so canonicalSiteAccessMirror can match the bare base
        // URL exactly.
        val normalized = withScheme.trimEnd('/')
        return if (preferSiteAccessMirror) canonicalSiteAccessMirror(normalized) else normalized
    }

    companion object {
        private val defaultClient = OkHttpClient.Builder()
            .followRedirects(true)
            .build()

        /**
         * This is a blocking call. resolveMirror runs it on Dispatchers.IO.
         */
        private fun defaultFetchPage(url: String): String {
            val request = Request.Builder()
                .url(url)
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                        "(KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36"
                )
                .get()
                .build()
            return defaultClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // A non-2xx response throws, which the Telegram step catches and treats as no
                    // candidates.
                    throw IllegalStateException("Failed to fetch $url: HTTP ${response.code}")
                }
                // A missing body yields an empty string, which is passed to the parser.
                response.body?.string().orEmpty()
            }
        }
    }
}
