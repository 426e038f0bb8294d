/*
 * Pulls the `fileList` literal out of a player page's HTML and reads translation options, a season
 * and episode listing, and the currently active selection from it. It also builds per-episode
 * iframe URLs. Every reader calls extractFileListJson to cut the quoted argument of `JSON.parse(`
 * out of the HTML, then unescapeJsString, then scans the text with regexes or a brace-depth walk
 * instead of a JSON parser. Translation names go through TranslationNameSanitizer with their list
 * index after extraction. The object holds only precompiled regexes and keeps no mutable state
 * between calls.
 */
package com.welmevex.tv.data.stream

import com.welmevex.tv.data.model.SeriesEpisodeEntry
import com.welmevex.tv.data.model.SeriesInfo
import com.welmevex.tv.data.model.TranslationNameSanitizer
import com.welmevex.tv.data.model.TranslationOption
import com.welmevex.tv.data.util.UrlUtils

object SeriesInfoParser {

    /**
     * Extracts the raw (still JS-escaped) JSON string from `var fileList = JSON.parse('...');`,
     * correctly walking escape sequences so an embedded `\'` never terminates the string early.
     */
    internal fun extractFileListJson(html: String): String? {
        // Only the first occurrence of `fileList` counts, and `JSON.parse(` must appear after it.
        val marker = html.indexOf("fileList")
        if (marker < 0) return null

        val parseStart = html.indexOf("JSON.parse(", marker)
        if (parseStart < 0) return null

        var i = parseStart + "JSON.parse(".length
        while (i < html.length && html[i].isWhitespace()) i++
        if (i >= html.length) return null
        // The opening quote is remembered so that only the same kind of quote ends the string, and
        // a `"` inside a single-quoted literal is kept.
        val quote = html[i]
        if (quote != '\'' && quote != '"') return null
        i++

        val sb = StringBuilder()
        while (i < html.length) {
            val c = html[i]
            // Each escape pair is copied verbatim as two characters, so the escaped quote is
            // skipped and the walk never stops on it; unescaping happens later.
            if (c == '\\' && i + 1 < html.length) {
                sb.append(c); sb.append(html[i + 1])
                i += 2
                continue
            }
            if (c == quote) break
            sb.append(c); i++
        }
        // Reaching the end of the HTML without a closing quote yields null rather than a partial
        // string.
        if (i >= html.length) return null
        return sb.toString()
    }

    private fun unescapeJsString(raw: String): String =
        raw.replace("\\'", "'")
            .replace("\\\"", "\"")
            .replace("\\/", "/")
            .replace("\\\\", "\\")

    /**
     * Returns the receiver unchanged when it has no backslash, which saves building a copy.
     */
    private fun String.decodeJsEscapes(): String {
        if (!contains('\\')) return this
        val out = StringBuilder(length)
        var i = 0
        while (i < length) {
            val c = this[i]
            if (c == '\\' && i + 1 < length) {
                val n = this[i + 1]
                when (n) {
                    'u' -> {
                        // The end of the hex slice is clipped to the string length. If fewer than
                        // four hex digits follow, toIntOrNull fails and the backslash and `u` are
                        // copied as plain characters.
                        val hex = substring(minOf(i + 2, length), minOf(i + 6, length))
                        val code = hex.toIntOrNull(16)
                        if (code != null) {
                            out.append(code.toChar())
                            i += 6
                            continue
                        }
                    }
                    'n' -> { out.append('\n'); i += 2; continue }
                    't' -> { out.append('\t'); i += 2; continue }
                    'r' -> { out.append('\r'); i += 2; continue }
                    else -> {
                        // Any other escaped character is kept without its backslash, so `\x`
                        // becomes `x`.
                        out.append(n); i += 2; continue
                    }
                }
            }
            out.append(c); i++
        }
        return out.toString()
    }

    private val episodeStartRegex = Regex("""["'](\d+)["']\s*:\s*\{\s*["'](\d+)["']\s*:\s*\{""")
    /**
     * Captures the digits after `t` and the body of a flat object; a block containing nested
     * braces does not match.
     */
    private val translationBlockRegex = Regex("""["']t(\d+)["']\s*:\s*\{([^{}]*)\}""")
    /**
     * The key may be unquoted, but the value must be double-quoted. Escaped characters inside the
     * value, such as `\"`, are allowed.
     */
    private val translationNameRegex = Regex("""["']?translation["']?\s*:\s*"((?:[^"\\]|\\.)*)"""")
    private val idTranslationRegex = Regex("""["']?id_translation["']?\s*:\s*(\d+)""")
    private val uhdRegex = Regex("""["']?uhd["']?\s*:\s*(\d)""")
    /**
     * Finds `seasons` inside the `active` object only when no nested brace comes before it.
     */
    private val activeSeasonRegex = Regex("""["']active["']\s*:\s*\{[^{}]*?["']seasons["']\s*:\s*(\d+)""", RegexOption.DOT_MATCHES_ALL)
    private val activeEpisodeRegex = Regex("""["']active["']\s*:\s*\{[^{}]*?["']episode["']\s*:\s*(\d+)""", RegexOption.DOT_MATCHES_ALL)

    fun extractMovieTranslations(html: String): List<TranslationOption> {
        val raw = extractFileListJson(html) ?: return emptyList()
        val unescaped = unescapeJsString(raw)

        // Exact substring test with no whitespace allowed, so `"type": "movie"` is not recognised
        // and yields an empty list.
        val isMovie = unescaped.contains("\"type\":\"movie\"") || unescaped.contains("'type':'movie'")
        if (!isMovie) return emptyList()

        // Each `t<n>` key starts a block that runs to the next key's start. The last block runs to
        // the end of the text, so it can pick up trailing fields.
        val blockStarts = Regex("""["']t(\d+)["']\s*:""").findAll(unescaped).toList()

        val options = mutableListOf<TranslationOption>()
        blockStarts.forEachIndexed { i, match ->
            val blockStart = match.range.first
            val blockEnd = blockStarts.getOrNull(i + 1)?.range?.first ?: unescaped.length
            val blockText = unescaped.substring(blockStart, blockEnd.coerceAtMost(unescaped.length))
            // A block without a translation name is skipped, so later sanitize indices count kept
            // options, not `t` numbers.
            val name = translationNameRegex.find(blockText)?.groupValues?.get(1) ?: return@forEachIndexed
            val idTranslation = idTranslationRegex.find(blockText)?.groupValues?.get(1)
            val uhd = uhdRegex.find(blockText)?.groupValues?.get(1)
            // The id is considered present only when non-blank. A `uhd` of `1` maps to 2160, and
            // anything else, including a missing value, maps to 1080.
            options.add(
                TranslationOption(
                    name,
                    idTranslation,
                    null,
                    !idTranslation.isNullOrBlank(),
                    if (uhd == "1") 2160 else 1080,
                )
            )
        }
        return options.mapIndexed { index, option ->
            option.copy(name = TranslationNameSanitizer.sanitize(option.name, index))
        }
    }

    fun extractSeriesInfo(html: String): SeriesInfo? {
        val raw = extractFileListJson(html) ?: return null
        val json = unescapeJsString(raw)
        // Serial detection uses the same exact-substring rule as movies; non-serial pages return
        // null.
        val isSerial = json.contains("\"type\":\"serial\"") || json.contains("'type':'serial'")
        if (!isSerial) return null

        // A missing or non-numeric active season or episode becomes 0.
        val activeSeason = activeSeasonRegex.find(json)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        val activeEpisode = activeEpisodeRegex.find(json)?.groupValues?.get(1)?.toIntOrNull() ?: 0

        // Walk the "all" object: numeric keys at depth 1 are seasons, at depth 2 episodes.
        // An episode body runs from its opening brace up to the brace that closes it at depth 3.
        val allEpisodes = mutableListOf<SeriesEpisodeEntry>()

        var currentSeason = 0
        var currentEpisode = 0
        var seasonKey = 0
        var tBlocksStart = -1
        var depth = 0
        // Only the double-quoted key is searched for, so `'all'` is not found and the result is
        // null.
        var i = json.indexOf("\"all\"")
        if (i < 0) return null
        i = json.indexOf('{', i)
        if (i < 0) return null

        while (i < json.length) {
            val c = json[i]
            // Brackets and braces both raise depth; after the `{` that opens `all`, depth is 1.
            if (c == '{' || c == '[') {
                depth++
            } else if (c == '}' || c == ']') {
                // For `"all":{"1":{"2":{"t1":{...}}}}`, the season brace reaches depth 2, the
                // episode brace 3, and `t1` 4. The brace closing the episode is met at depth 3 and
                // emits the text between the episode's braces.
                if (depth == 3 && tBlocksStart >= 0) {
                    val blockText = json.substring(tBlocksStart, i)
                    allEpisodes.add(parseEpisodeBlock(currentSeason, currentEpisode, blockText))
                    tBlocksStart = -1
                }
                depth--
                i++
                continue
            } else if (c == '"' || c == '\'') {
                // Reads a whole quoted string, keeping the character after each backslash, so
                // quotes and braces inside it never change depth.
                val quote = c
                i++
                val key = buildString {
                    while (i < json.length && json[i] != quote) {
                        if (json[i] == '\\' && i + 1 < json.length) i++
                        append(json[i])
                        i++
                    }
                }
                i++
                // Look ahead for `: {` without moving past it, so the brace is still counted.
                var j = i
                while (j < json.length && json[j].isWhitespace()) j++
                if (j < json.length && json[j] == ':') {
                    j++
                    while (j < json.length && json[j].isWhitespace()) j++
                    if (j < json.length && json[j] == '{') {
                        // Only numeric keys followed by `{` count; other keys and string values
                        // are consumed without effect.
                        val intKey = key.toIntOrNull()
                        if (intKey != null) {
                            when (depth) {
                                // The season number is held until an episode at depth 2 picks it
                                // up.
                                1 -> seasonKey = intKey
                                2 -> {
                                    tBlocksStart = j + 1
                                    currentEpisode = intKey
                                    currentSeason = seasonKey
                                }
                            }
                        }
                    }
                }
                // `i` stays just past the closing quote, so the colon and the `{` are still
                // scanned and counted by the main loop.
                continue
            }
            i++
        }

        if (allEpisodes.isEmpty()) return null
        val seasons = allEpisodes
            .sortedWith(compareBy({ it.season }, { it.episode }))
        return SeriesInfo(seasons, activeSeason, activeEpisode)
    }

    private fun parseEpisodeBlock(season: Int, episode: Int, block: String): SeriesEpisodeEntry {
        val options = mutableListOf<TranslationOption>()
        val tMatches = translationBlockRegex.findAll(block)
        for (tm in tMatches) {
            val tBlock = tm.groupValues[2]
            // Unescapes `\"` and `\\` and trims the name; a block without a name is dropped.
            val name = translationNameRegex.find(tBlock)?.groupValues?.get(1)
                ?.replace("\\\"", "\"")?.replace("\\\\", "\\")
                ?.trim() ?: continue
            val idTranslation = idTranslationRegex.find(tBlock)?.groupValues?.get(1)
            val uhd = uhdRegex.find(tBlock)?.groupValues?.get(1)
            options.add(
                TranslationOption(
                    name = name,
                    id = idTranslation,
                    idFromBalancer = true,
                    maxHeight = if (uhd == "1") 2160 else 1080,
                )
            )
        }
        return SeriesEpisodeEntry(season, episode, options.mapIndexed { index, option ->
            option.copy(name = TranslationNameSanitizer.sanitize(option.name, index))
        })
    }

    data class ActiveEntry(
        val fileId: String? = null,
        val translation: String? = null,
        val idTranslation: String? = null,
        val season: Int = 0,
        val episode: Int = 0,
    )

    /**
     * The quote required after `id` keeps `id_translation` from matching. The value may be bare or
     * quoted digits.
     */
    private val ACTIVE_FILE_ID_REGEX = Regex("""["']id["']\s*:\s*["']?(\d+)["']?""")
    /**
     * The value cannot contain either quote character; its JS escapes are decoded afterwards.
     */
    private val ACTIVE_TRANSLATION_REGEX = Regex("""["']translation["']\s*:\s*["']([^"']*)["']""")
    private val ACTIVE_ID_TRANSLATION_REGEX = Regex("""["']id_translation["']\s*:\s*["']?(\d+)["']?""")
    private val BLOCK_SEASON_REGEX = Regex("""["']seasons["']\s*:\s*(\d+)""")
    private val BLOCK_EPISODE_REGEX = Regex("""["']episode["']\s*:\s*(\d+)""")

    internal fun parseActiveEntry(html: String): ActiveEntry? {
        val raw = extractFileListJson(html) ?: return null
        val unescaped = unescapeJsString(raw)
        val activeIdx = unescaped.indexOf("\"active\"")
        if (activeIdx < 0) return null
        val openBrace = unescaped.indexOf('{', activeIdx)
        if (openBrace < 0) return null

        var depth = 0
        var closeBrace = -1
        var k = openBrace
        /**
         * Counts every brace, including any inside string values, and stops at the brace that
         * returns depth to 0. An unbalanced block yields null.
         */
        while (k < unescaped.length) {
            val c = unescaped[k]
            if (c == '{') depth++
            else if (c == '}') {
                depth--
                if (depth == 0) { closeBrace = k; break }
            }
            k++
        }
        if (closeBrace < 0) return null
        val block = unescaped.substring(openBrace, closeBrace + 1)
        return ActiveEntry(
            fileId = ACTIVE_FILE_ID_REGEX.find(block)?.groupValues?.get(1),
            translation = ACTIVE_TRANSLATION_REGEX.find(block)?.groupValues?.get(1)?.decodeJsEscapes(),
            idTranslation = ACTIVE_ID_TRANSLATION_REGEX.find(block)?.groupValues?.get(1),
            season = BLOCK_SEASON_REGEX.find(block)?.groupValues?.get(1)?.toIntOrNull() ?: 0,
            episode = BLOCK_EPISODE_REGEX.find(block)?.groupValues?.get(1)?.toIntOrNull() ?: 0,
        )
    }

    private val TYPE_REGEX = Regex("""["']type["']\s*:\s*["']([a-zA-Z]+)["']""")

    /**
     * Returns a one-line summary for diagnostics, for example `serial(all=true, json=5120b)`, or
     * `no-fileList` or `no-type` when those are absent.
     */
    fun describeFileListType(html: String): String {
        val raw = extractFileListJson(html) ?: return "no-fileList"
        val json = unescapeJsString(raw)
        val type = TYPE_REGEX.find(json)?.groupValues?.get(1) ?: "no-type"
        val hasAll = json.contains("\"all\"") || json.contains("'all'")
        return "$type(all=$hasAll, json=${json.length}b)"
    }

    fun buildEpisodeIframeUrl(baseIframeUrl: String, season: Int, episode: Int, translationId: String? = null): String {
        // Passes the URL through dropQueryParam for season, episode and translation before
        // appending the new values. Translation is added only for a non-blank id.
        val cleared = UrlUtils.dropQueryParam(
            UrlUtils.dropQueryParam(UrlUtils.dropQueryParam(baseIframeUrl, "season"), "episode"),
            "translation"
        )
        var url = UrlUtils.appendQueryParam(cleared, "season", season.toString())
        url = UrlUtils.appendQueryParam(url, "episode", episode.toString())
        if (!translationId.isNullOrBlank()) {
            url = UrlUtils.appendQueryParam(url, "translation", translationId)
        }
        return url
    }
}
