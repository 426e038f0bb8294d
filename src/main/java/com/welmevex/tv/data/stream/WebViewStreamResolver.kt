/*
 * Loads an embedded player page over HTTP and pulls playback metadata out of its HTML with regular
 * expressions: the dub list, a UHD flag, series data, a KP id and the entry the page marks as
 * active. The companion object holds process-wide state that every instance shares: a circuit
 * breaker fed by the CDN and playback callbacks, and a mutex-guarded timestamp that spaces
 * resolves at least 1200 ms apart. awaitResolveSlot is a separate call, and fetchPlayerPageInfo
 * does not wait on it itself. The remaining helpers support a WebView-side quality switch: a
 * JavaScript probe, a parser for its result, target selection, result checking and an iframe
 * wrapper page.
 */
package com.welmevex.tv.data.stream

import android.content.Context
import android.util.Log
import com.welmevex.tv.data.model.SeriesInfo
import com.welmevex.tv.data.model.TranslationNameSanitizer
import com.welmevex.tv.data.model.TranslationOption
import com.welmevex.tv.data.rating.KpIdParser
import java.net.URI
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the embed player page with OkHttp and extracts translations, UHD flag and series info
 * with regexes. Also holds the app-wide CDN cooldown and the spacing between resolves.
 */
class WebViewStreamResolver(
    private val context: Context,
    private val httpClient: OkHttpClient = defaultClient
) {

    /**
     * Everything here is static, so the cooldown and resolve spacing apply across all resolver
     * instances in the process.
     */
    companion object {
        private const val LOG_TAG = "Welmevex"
        /**
         * Minimum gap between two resolves across the whole app, so retries never arrive
         * back-to-back.
         */
        private const val MIN_RESOLVE_INTERVAL_MS = 1200L
        /**
         * A value of 0 means no resolve has claimed a slot yet, so the first caller never waits.
         */
        private val lastResolveAt = AtomicLong(0L)
        /**
         * Serializes slot claims so two coroutines cannot read the same timestamp and both skip
         * the spacing delay.
         */
        private val resolveSlotMutex = Mutex()
        private val cdnBreaker = CdnCircuitBreaker()

        /** Shared client: short timeouts, follows redirects. */
        private val defaultClient: OkHttpClient by lazy {
            // Built once on first use and used only when the constructor gets no client.
            OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .followRedirects(true)
                .build()
        }

        /** Records a CDN rejection in the circuit breaker. */
        fun noteCdnReject() {
            cdnBreaker.noteReject(System.currentTimeMillis())
        }

        /** Records an anti-bot penalty in the circuit breaker. */
        fun noteCdnPenalty() {
            cdnBreaker.notePenalty(System.currentTimeMillis())
        }

        /** Tells the circuit breaker that playback has started. */
        fun notePlaybackHealthy() {
            cdnBreaker.notePlaybackHealthy()
        }

        fun isInCdnCooldown(): Boolean = cdnBreaker.isCooling(System.currentTimeMillis())

        fun cooldownRemainingMs(): Long = cdnBreaker.remainingMs(System.currentTimeMillis())

        fun cdnFailureCount(): Int = cdnBreaker.failureCount()

        /**
         * Waits for CDN cooldown, then enforces a minimum spacing between resolves so
         * automatic retries never look like a burst to the CDN's WAF.
         */
        suspend fun awaitResolveSlot() {
            // The cooldown wait happens before taking the mutex, so a coroutine sitting out the
            // cooldown does not hold the lock while it waits.
            val wait = cdnBreaker.remainingMs(System.currentTimeMillis())
            if (wait > 0L) {
                Log.w(LOG_TAG, "Waiting out CDN cooldown before resolve: $wait")
                delay(wait)
            }
            resolveSlotMutex.withLock {
                val last = lastResolveAt.get()
                val elapsed = System.currentTimeMillis() - last
                // Example: last slot at t=10000 and now t=10500 give elapsed=500, so this caller
                // sleeps 700 ms.
                if (last > 0L && elapsed < MIN_RESOLVE_INTERVAL_MS) {
                    delay(MIN_RESOLVE_INTERVAL_MS - elapsed)
                }
                // The timestamp is set after any delay and inside the lock, so the next caller
                // measures its gap from the moment this slot was actually granted.
                lastResolveAt.set(System.currentTimeMillis())
            }
        }

        /**
         * Looks for a global `player` in the top document and in each iframe whose contentDocument
         * is readable (cross-origin frames yield null or throw and are skipped). It returns a JSON
         * string of options, current and urls from the first player that has any options. Options
         * come from the player config, or from the numeric keys of currentSource.quality when the
         * config has none. Any failure yields an empty string.
         */
        const val QUALITY_MAP_PROBE_SCRIPT = """
(function(){
    try {
        var docs = [document];
        try {
            var iframes = document.querySelectorAll('iframe');
            for (var i = 0; i < iframes.length; i++) {
                try { var d = iframes[i].contentDocument; if (d) docs.push(d); } catch(e) {}
            }
        } catch(e) {}
        for (var d = 0; d < docs.length; d++) {
            var win = docs[d].defaultView || window;
            try {
                var p = win.player;
                if (!p) continue;
                var cs = p.currentSource;
                if (typeof cs === 'string') { try { cs = JSON.parse(cs); } catch(e) { cs = null; } }
                var q = (cs && cs.quality) ? cs.quality : null;
                var opts = [];
                try {
                    if (p.config && p.config.quality && p.config.quality.options && p.config.quality.options.length) {
                        opts = p.config.quality.options.map(function(x){ return parseInt(x, 10); }).filter(function(x){ return x > 0; });
                    }
                } catch(e) {}
                var urls = {};
                if (q) {
                    for (var k in q) {
                        try {
                            var u = String(q[k]);
                            var qn = parseInt(k, 10);
                            if (qn > 0 && u.indexOf('http') === 0) urls[qn] = u;
                        } catch(e) {}
                    }
                }
                if (opts.length === 0) {
                    for (var kk in urls) { var vv = parseInt(kk, 10); if (vv > 0) opts.push(vv); }
                }
                if (opts.length > 0) {
                    return JSON.stringify({options: opts, current: parseInt(p.quality, 10) || 0, urls: urls});
                }
            } catch(e) {}
        }
        return '';
    } catch(e) { return ''; }
})();
"""

        /**
         * All-default values mean the probe found nothing.
         */
        internal data class QualityMapProbe(
            val options: List<Int> = emptyList(),
            val current: Int = 0,
            val qualityUrls: Map<Int, String> = emptyMap(),
        )

        /**
         * Accepts either raw JSON or the quoted, escaped string form that WebView script
         * evaluation delivers, and reads fields with regexes rather than a JSON parser.
         */
        internal fun parseQualityMap(json: String): QualityMapProbe {
            return try {
                var raw = json.trim()
                if (raw.isEmpty() || raw == "null") return QualityMapProbe()
                // Unwraps one layer of string quoting. For example the input "" (two quote
                // characters) becomes empty and is caught by the check below.
                if (raw.startsWith("\"") && raw.endsWith("\"") && raw.length >= 2) {
                    raw = raw.substring(1, raw.length - 1)
                        .replace("\\\"", "\"")
                        .replace("\\\\", "\\")
                        .replace("\\/", "/")
                        .trim()
                }
                if (raw.isEmpty() || raw == "null") return QualityMapProbe()
                // Captures everything between the brackets. Entries that are not integers, and
                // values of zero or less, are dropped, so [720,"x",0] gives [720].
                val optionsMatch = Regex("[\"']?options[\"']?\\s*:\\s*\\[([^\\]]*)\\]")
                    .find(raw)
                val options = optionsMatch?.groupValues?.get(1)
                    ?.split(',')
                    ?.mapNotNull { it.trim().toIntOrNull() }
                    ?.filter { it > 0 }
                    ?: emptyList()
                // Missing or non-numeric current falls back to 0, which matches no real quality.
                val current = Regex("[\"']?current[\"']?\\s*:\\s*(\\d+)")
                    .find(raw)
                    ?.groupValues
                    ?.get(1)
                    ?.toIntOrNull()
                    ?: 0
                val qualityUrls = linkedMapOf<Int, String>()
                // The lazy match stops at the first closing brace, which is enough because the URL
                // values carry no braces.
                val urlsBlock = Regex("[\"']?urls[\"']?\\s*:\\s*\\{(.*?)\\}", RegexOption.DOT_MATCHES_ALL)
                    .find(raw)
                    ?.groupValues
                    ?.get(1)
                if (urlsBlock != null) {
                    Regex("[\"'](\\d+)[\"']\\s*:\\s*[\"'](https?://[^\"']+)[\"']")
                        .findAll(urlsBlock)
                        .forEach { match ->
                            val q = match.groupValues[1].toIntOrNull()
                            val rawUrl = match.groupValues[2]
                            if (q != null) {
                                // Each URL value may list alternatives, and only the first is
                                // kept.
                                qualityUrls[q] = firstStreamUrl(rawUrl)
                            }
                        }
                }
                QualityMapProbe(options, current, qualityUrls)
            } catch (_: Exception) {
                QualityMapProbe()
            }
        }

        internal fun balancerBaseUrl(url: String, fallback: String): String {
            val normalized = url.trim().let { u -> if (u.startsWith("//")) "https:$u" else u }
            return try {
                val parsed = URI(normalized)
                val scheme = parsed.scheme?.lowercase()
                val host = parsed.host?.lowercase()
                if (scheme.isNullOrEmpty() || host.isNullOrEmpty()) {
                    fallback
                } else {
                    buildString {
                        append(scheme).append("://").append(host)
                        if (parsed.port >= 0) append(":").append(parsed.port)
                        append("/")
                    }
                }
            } catch (_: Exception) {
                fallback
            }
        }

        /**
         * With options [360,720,1080]: null or a request of 0 or less picks 1080, 720 picks 720,
         * 900 picks 720 and 240 picks 360 as the smallest. The result is null when options are
         * empty or the target already equals current, meaning no switch is needed.
         */
        internal fun chooseTargetQuality(
            options: List<Int>,
            current: Int,
            requested: Int?,
        ): Int? {
            if (options.isEmpty()) return null
            val target = when {
                requested == null || requested <= 0 -> options.max()
                options.contains(requested) -> requested
                else -> options.filter { it <= requested }.maxOrNull() ?: options.minOrNull()
            }
            return target.takeIf { it != null && it != current }
        }

        internal fun firstStreamUrl(raw: String): String {
            val first = raw.split(" or ").firstOrNull()?.trim() ?: ""
            return if (!first.startsWith("http")) raw.trim() else first
        }

        /**
         * A switch counts only when the result parses as an integer equal to target. So 1080 for
         * target 1080 is accepted, while a quoted "1080" or "null" is not.
         */
        internal fun isQualitySwitchAccepted(setResult: String?, target: Int): Boolean {
            if (setResult.isNullOrBlank()) return false
            val value = setResult.trim()
            if (value.isEmpty() || value == "null") return false
            return value.toIntOrNull() == target
        }

        /**
         * Matches uhd set to 1, true, '1' or "true", case-insensitively, anywhere in the page.
         */
        internal fun extractUhdFlag(html: String): Boolean {
            return Regex("[\"']?uhd[\"']?\\s*:\\s*(?:1|true|[\"']1[\"']|[\"']true[\"'])", RegexOption.IGNORE_CASE)
                .containsMatchIn(html)
        }

        /**
         * Backslash pairs are collapsed last, so an escaped quote is unescaped before any doubled
         * backslash in front of it is reduced.
         */
        private fun unescapeJsString(raw: String): String =
            raw.replace("\\'", "'")
                .replace("\\\"", "\"")
                .replace("\\/", "/")
                .replace("\\\\", "\\")

        /**
         * Index range of the JSON object that encloses [pos] in [json], found with a
         * balanced-brace scan so nested objects are handled.
         */
        private fun enclosingBraceRange(json: String, pos: Int): IntRange? {
            // The backward scan counts closed objects to find the nearest unmatched '{' before
            // pos, and the forward scan finds its matching '}'. Braces inside string values are
            // counted too. Example: in {"a":{"b":1},"t":"x"} with pos at "t", the inner pair
            // cancels out and the range covers the whole object.
            var depth = 0
            var open = -1
            var k = pos - 1
            while (k >= 0) {
                when (json[k]) {
                    '}' -> depth++
                    '{' -> if (depth == 0) { open = k; break } else depth--
                }
                k--
            }
            if (open == -1) return null
            depth = 0
            var close = -1
            var j = open + 1
            while (j < json.length) {
                when (json[j]) {
                    '{' -> depth++
                    '}' -> if (depth == 0) { close = j; break } else depth--
                }
                j++
            }
            return if (close == -1) null else open..close
        }

        /**
         * Extracts the dub list from a player page: the active series episode's translations,
         * then the movie translations, then the `fileList` passed to `JSON.parse`, and finally
         * an inline `fileList:[...]` array.
         */
        internal fun extractTranslations(html: String): List<TranslationOption> {
            // The active episode is the one matching the active season and episode, else the last
            // episode. If it has no translations, execution falls through to the fileList
            // patterns. The movie branch runs only when no series info is found at all.
            SeriesInfoParser.extractSeriesInfo(html)?.let { series ->
                val active = series.episodes.firstOrNull {
                    it.season == series.activeSeason && it.episode == series.activeEpisode
                } ?: series.episodes.lastOrNull()
                val fromActive = active?.translations ?: emptyList()
                if (fromActive.isNotEmpty()) {
                    return fromActive.mapIndexed { index, option ->
                        option.copy(
                            name = TranslationNameSanitizer.sanitize(option.name, index),
                            idFromBalancer = true,
                        )
                    }
                }
            } ?: run {
                val movieDubs = SeriesInfoParser.extractMovieTranslations(html)
                // Movie translations are returned as parsed, without the name sanitizing applied
                // on the other paths.
                if (movieDubs.isNotEmpty()) return movieDubs
            }
            // Group 1 captures the opening quote and group 2 runs up to the same quote character
            // when it is not escaped, so escaped quotes inside the literal are kept.
            val fileListPattern =
                Regex(
                    "fileList[\"']?\\s*=\\s*JSON\\.parse\\s*\\(\\s*(['\"])((?:\\\\.|(?!\\1).)*)\\1",
                    setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE),
                )
            fileListPattern.find(html)?.let { match ->
                val json = unescapeJsString(match.groupValues[2])
                // The lookbehind stops this from matching the tail of id_translation, because '_'
                // precedes "translation" there. Only double-quoted values are taken.
                val translationPattern = Regex(
                    "(?<![a-zA-Z0-9_])[\"']?translation[\"']?\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"",
                    RegexOption.IGNORE_CASE,
                )
                // The value may be quoted or bare, and it ends at a quote, comma, closing brace or
                // whitespace.
                val idPattern = Regex(
                    "(?<![a-zA-Z0-9_])[\"']?id_translation[\"']?\\s*:\\s*[\"']?([^\"',}\\s]+)[\"']?",
                    RegexOption.IGNORE_CASE,
                )
                val found = linkedMapOf<String, TranslationOption>()
                translationPattern.findAll(json).forEach { tm ->
                    val title = tm.groupValues[1]
                        .replace("\\\"", "\"")
                        .replace("\\\\", "\\")
                        .trim()
                    if (title.isBlank()) return@forEach
                    // The id is optional; take the first one inside the innermost object
                    // enclosing this title, widening to the outer objects if needed.
                    var enclosing = enclosingBraceRange(json, tm.range.first)
                    var translationId: String? = null
                    while (enclosing != null && translationId == null) {
                        val idMatch = idPattern.find(json.substring(enclosing))
                        if (idMatch != null) {
                            translationId = idMatch.groupValues[1].trim()
                        } else if (enclosing.first > 0) {
                            enclosing = enclosingBraceRange(json, enclosing.first)
                        } else {
                            enclosing = null
                        }
                    }
                    // Entries are keyed by title, so duplicate titles keep the first occurrence,
                    // unless that entry lacked an id and a later one has it.
                    val key = title
                    val existing = found[key]
                    if (existing == null) {
                        found[key] = TranslationOption(title, translationId, idFromBalancer = true)
                    } else if (existing.id == null && translationId != null) {
                        found[key] = TranslationOption(title, translationId, idFromBalancer = true)
                    }
                }
                if (found.isNotEmpty()) {
                    return found.values.mapIndexed { index, option ->
                        option.copy(
                            name = TranslationNameSanitizer.sanitize(option.name, index),
                        )
                    }
                }
            }
            // Last fallback: an inline array, cut at its first ']'. It returns an empty list when
            // absent.
            val fileList = Regex(
                "[\"']?fileList[\"']?\\s*:\\s*\\[(.*?)\\]",
                setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE),
            ).find(html)?.groupValues?.get(1) ?: return emptyList()
            // Only brace blocks with no nested braces are read, and each must have a title or name
            // to produce an option.
            val objectPattern = Regex("\\{([^{}]*)\\}")
            // The pattern also accepts a plain id key, and whichever key comes first in the block
            // wins.
            val idPattern = Regex("[\"']?(?:id_translation|id)[\"']?\\s*:\\s*[\"']?([^\"',}\\s]+)", RegexOption.IGNORE_CASE)
            val namePattern = Regex("[\"']?(?:title|name)[\"']?\\s*:\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
            val result = mutableListOf<TranslationOption>()
            val seen = mutableSetOf<Pair<String?, String?>>()
            objectPattern.findAll(fileList).forEach { objectMatch ->
                val block = objectMatch.groupValues[1]
                val id = idPattern.find(block)?.groupValues?.get(1)?.trim()
                val name = namePattern.find(block)?.groupValues?.get(1)?.trim()
                // Pairs of id and name deduplicate repeats, so the same name with different ids
                // stays as separate options.
                if (!name.isNullOrBlank() && seen.add(id to name)) {
                    result.add(TranslationOption(name = name, id = id, idFromBalancer = true))
                }
            }
            return result.mapIndexed { i, option ->
                option.copy(
                    name = TranslationNameSanitizer.sanitize(option.name, i),
                )
            }
        }

        /**
         * '&' is escaped first so the entities produced by the later replacements are not escaped
         * twice.
         */
        internal fun buildWrapperHtml(playerUrl: String): String {
            val safeUrl = playerUrl
                .replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
            // A full-viewport page holding only an iframe that loads the player URL, with autoplay
            // and fullscreen allowed.
            return """<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1">
    <meta name="referrer" content="always">
    <style>html, body { margin:0; padding:0; width:100%; height:100%; overflow:hidden; background:#000; }</style>
</head>
<body>
    <iframe id="player_frame" src="$safeUrl" style="width:100%; height:100%; border:none;" allow="autoplay; fullscreen" allowfullscreen></iframe>
</body>
</html>"""
        }
    }

    /**
     * All-default values are returned whenever the page could not be fetched or read.
     */
    data class PlayerPageInfo(
        val translations: List<TranslationOption> = emptyList(),
        val isUhd: Boolean = false,
        val seriesInfo: SeriesInfo? = null,
        val kpId: Int? = null,
        /** Dub this player instance actually selected. */
        val activeDubName: String? = null,
        val activeDubId: String? = null,
        val activeFileId: String? = null,
    )

    /**
     * Fetches the player page once and extracts translations, UHD flag, series info, KP id
     * and the active dub from it.
     */
    internal suspend fun fetchPlayerPageInfo(playerUrl: String, referer: String, requestedTranslation: String? = null): PlayerPageInfo = withContext(Dispatchers.IO) {
        /**
         * Any exception, including timeouts from the 5 s client limits, yields an empty
         * PlayerPageInfo.
         */
        try {
            // The request carries a desktop browser User-Agent and the caller's Referer.
            val req = Request.Builder()
                .url(playerUrl)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36")
                .header("Referer", referer)
                .build()
            // A non-success status or a missing body gives an empty page. use closes the response
            // in every case.
            val html = httpClient.newCall(req).execute().use { r ->
                if (r.isSuccessful) r.body?.string() ?: "" else ""
            }
            if (html.isNotEmpty()) {
                // The active entry may be null, and then the three active fields below stay null.
                val info = SeriesInfoParser.parseActiveEntry(html)
                Log.d(
                    LOG_TAG,
                    "Balancer active entry: requested=$requestedTranslation, " +
                        "activeDub=${info?.translation}(${info?.idTranslation}), " +
                        "file=${info?.fileId}${info?.season}${info?.episode}",
                )
                // Each extractor scans the same HTML independently. extractTranslations parses the
                // series info again on its own.
                PlayerPageInfo(
                    translations = extractTranslations(html),
                    isUhd = extractUhdFlag(html),
                    seriesInfo = SeriesInfoParser.extractSeriesInfo(html),
                    kpId = KpIdParser.extractKpId(html),
                    activeDubName = info?.translation,
                    activeDubId = info?.idTranslation,
                    activeFileId = info?.fileId,
                )
            } else {
                PlayerPageInfo()
            }
        } catch (_: Exception) {
            PlayerPageInfo()
        }
    }

}
