/*
 * Sorts translation options into kinds by normalized name, matches a requested translation against
 * the available ones, picks defaults and builds iframe URLs that select a translation through the
 * `translation` query parameter. Names go through normalizeTranslationName, and
 * translationNameKind sorts them into original, dub, voiceover, studio or other. Scoring, ranking
 * and picking all build on that kind. resolvePreferredTranslation tries a balancer id first, then
 * the exact normalized name, then a name score, then a generic-dub fallback.
 * pickDefaultTranslation calls it before falling back to ranking.
 */
package com.welmevex.tv.data.stream

import com.welmevex.tv.data.model.TranslationNameSanitizer
import com.welmevex.tv.data.model.TranslationOption
import com.welmevex.tv.data.util.UrlUtils
import java.util.Locale

internal fun replaceQueryParam(url: String, key: String, value: String): String {
    return UrlUtils.replaceQueryParam(url, key, value)
}

internal fun readQueryParam(url: String, key: String): String? {
    return UrlUtils.readQueryParam(url, key)
}

/**
 * Folds ё to е, collapses whitespace runs and strips listed punctuation from both ends, so
 * "\"Дубляж.\"" and "дубляж" compare equal.
 */
internal fun normalizeTranslationName(raw: String): String {
    return TranslationNameSanitizer.decodeUnicode(raw).trim()
        .lowercase(Locale.ROOT)
        .replace('ё', 'е')
        .replace(Regex("\\s+"), " ")
        .trim(' ', '.', ',', '-', '—', '(', ')', '"', '\'')
}

/**
 * The first matching branch wins, so "english dub" counts as original. "eng" matches only as the
 * whole name.
 */
internal fun translationNameKind(name: String): String {
    val n = normalizeTranslationName(name)
    return when {
        n.contains("оригинал") || n.contains("original") || n == "eng" || n.contains("english") -> "original"
        n.contains("дубл") || n.contains("дубляж") || n.contains("dub") || n.contains("дублир") -> "dub"
        n.contains("закадр") || n.contains("многоголос") || n.contains("лост") || n.contains("lostfilm") -> "voiceover"
        n.contains("проект") || n.contains("project") || n.contains("studio") || n.contains("студ") -> "studio"
        else -> "other"
    }
}

/**
 * Two original names score 75, and two names of the same dub, voiceover or studio kind score 70.
 * Studio scores 40 only when it is the first argument, so the result can depend on argument order.
 * Example: "LostFilm" vs "Лостфильм" are not substrings of each other but are both voiceover,
 * giving 70.
 */
internal fun translationNameScore(a: String, b: String): Int {
    val na = normalizeTranslationName(a)
    val nb = normalizeTranslationName(b)
    if (na.isEmpty() || nb.isEmpty()) return 0
    if (na == nb) return 100
    if (na.contains(nb) || nb.contains(na)) return 80
    val ka = translationNameKind(na)
    val kb = translationNameKind(nb)
    if (ka == kb && ka != "other" && ka != "original") return 70
    if (ka == "dub" && kb == "dub") return 75
    if (ka == "original" && kb == "original") return 75
    if (ka == "studio" && kb in listOf("dub", "voiceover", "other")) return 40
    return 0
}

/**
 * Originals are dropped unless every option is original. Among the rest, dub beats voiceover beats
 * studio, else the first in list order.
 */
internal fun pickPreferredNonOriginal(available: List<TranslationOption>): TranslationOption? {
    if (available.isEmpty()) return null
    val actual = available.filter { translationNameKind(it.name) != "original" }
        .ifEmpty { available }
    return actual.firstOrNull { translationNameKind(it.name) == "dub" }
        ?: actual.firstOrNull { translationNameKind(it.name) == "voiceover" }
        ?: actual.firstOrNull { translationNameKind(it.name) == "studio" }
        ?: actual.first()
}

/**
 * An explicit iframe URL wins even when trustId is false. An id is substituted only when trusted;
 * otherwise the result is null.
 */
internal fun buildTranslationIframeUrl(
    baseIframeUrl: String,
    option: TranslationOption,
    trustId: Boolean = option.idFromBalancer,
): String? {
    val explicit = option.iframeUrl?.trim().orEmpty()
    if (explicit.isNotEmpty()) return explicit

    val id = option.id?.trim()
    if (!trustId || id.isNullOrEmpty() || baseIframeUrl.isBlank()) return null
    return replaceQueryParam(baseIframeUrl, "translation", id)
}

internal fun buildSeriesTranslationUrl(
    baseIframeUrl: String,
    season: Int,
    episode: Int,
    option: TranslationOption,
): String? {
    if (baseIframeUrl.isBlank()) return null
    // Episode URLs need a balancer-issued id. A film takes an explicit iframe URL, else the
    // balancer-issued id in its `translation` parameter.
    return if (season > 0 && episode > 0) {
        // The elvis `return null` leaves the whole function when no trusted, non-blank id exists.
        val id = option.id?.trim()?.takeIf { option.idFromBalancer && it.isNotBlank() }
            ?: return null
        SeriesInfoParser.buildEpisodeIframeUrl(baseIframeUrl, season, episode, id)
    } else {
        buildTranslationIframeUrl(baseIframeUrl, option)
    }
}

/**
 * Compares the raw parameter value with each id exactly, with no trimming or normalizing.
 */
internal fun matchTranslationByUrl(translations: List<TranslationOption>, url: String?): TranslationOption? {
    if (url.isNullOrBlank()) return null
    val id = readQueryParam(url, "translation") ?: return null
    return translations.find { it.id == id }
}

/**
 * Higher ranks sort first. Studio and voiceover tie, and original ties with other.
 */
private fun dubRank(name: String): Int = when (translationNameKind(name)) {
    "original" -> 1
    "studio" -> 2
    "voiceover" -> 2
    "dub" -> 3
    else -> 1
}

internal fun pickDefaultTranslation(
    available: List<TranslationOption>,
    preferredName: String? = null,
): TranslationOption? {
    if (available.isEmpty()) return null
    if (!preferredName.isNullOrBlank()) {
        // The preferred option is built from the name alone before matching.
        val preferred = resolvePreferredTranslation(TranslationOption(name = preferredName), available)
        if (preferred != null) return preferred
    }
    val nonOriginal = available.filter { translationNameKind(it.name) != "original" }
        .ifEmpty { available }
    // Example: a 720p dub beats a 1080p voiceover, because rank is compared before maxHeight.
    // Names break the remaining ties alphabetically.
    return nonOriginal.sortedWith(
        compareByDescending<TranslationOption> { dubRank(it.name) }
            .thenByDescending { it.maxHeight }
            .thenBy { normalizeTranslationName(it.name) },
    ).firstOrNull()
}

internal fun qualityMenuForTranslation(
    translation: TranslationOption?,
    allQualities: List<Int>,
): List<Int> {
    // A null translation or a height of 0 or less means no cap. A height of 720 with [360, 480,
    // 720, 1080] gives [360, 480, 720].
    val maxHeight = translation?.maxHeight ?: 0
    if (maxHeight <= 0) return allQualities
    return allQualities.filter { it <= maxHeight }
}

internal fun isGenericDubRequest(name: String): Boolean {
    val n = normalizeTranslationName(name)
    // Needs a whole-name match after normalizing, so "дубляж студии" is not generic.
    return n in listOf("дубляж", "дублированный", "dub", "дубл", "озвучка", "закадровый")
}

internal fun resolvePreferredTranslation(
    preferred: TranslationOption?,
    available: List<TranslationOption>,
): TranslationOption? {
    if (preferred == null) return null
    // With nothing to match against, the request is returned unchanged rather than null.
    if (available.isEmpty()) return preferred

    // An id counts only when marked as balancer-issued.
    val preferredId = preferred.id?.takeIf { preferred.idFromBalancer }
    if (preferredId != null) {
        available.firstOrNull { it.id == preferredId }?.let { return it }
    }

    val normalized = normalizeTranslationName(preferred.name)
    available.firstOrNull {
        normalizeTranslationName(it.name) == normalized
    }?.let { return it }

    val scored = available.mapNotNull { opt ->
        val score = translationNameScore(preferred.name, opt.name)
        // The cutoff of 70 excludes the studio cross-kind score of 40. The stable sort keeps list
        // order among equal scores.
        if (score >= 70) opt to score else null
    }.sortedByDescending { it.second }
    scored.firstOrNull()?.let { return it.first }

    if (isGenericDubRequest(preferred.name)) {
        return pickPreferredNonOriginal(available)
    }

    return null
}

internal fun preferredTranslationForPlayer(option: TranslationOption?): TranslationOption? {
    if (option == null) return null
    val hasUrl = !option.iframeUrl.isNullOrBlank()
    // Without an iframe URL the id is dropped, so resolvePreferredTranslation skips its id step
    // and matches by name.
    return if (hasUrl) option.copy(idFromBalancer = true) else option.copy(id = null, idFromBalancer = false)
}

private fun menuRank(name: String): Int = when (translationNameKind(name)) {
    "dub" -> 0
    "voiceover" -> 1
    "studio" -> 2
    "original" -> 4
    else -> 3
}

internal fun sortTranslationsForMenu(items: List<TranslationOption>): List<TranslationOption> {
    // The stable sort keeps the incoming order within each rank and puts originals last.
    return items.sortedWith(compareBy { menuRank(it.name) })
}

internal fun pickBestAudioTrack(tracks: List<HlsAudioTrack>): HlsAudioTrack? {
    // Returns null for an empty list. On ties, the first track with the top score is chosen.
    return tracks.maxByOrNull { track -> pickBestAudioTrackScore(track) }
}

private fun pickBestAudioTrackScore(track: HlsAudioTrack): Int {
    val lang = track.language?.lowercase(Locale.ROOT).orEmpty()
    val name = track.name.lowercase(Locale.ROOT)
    // A "ru" language code outranks any name hint. isDefault counts only when no Russian or dub
    // hint matches. English or original tracks score 5, below unrecognised tracks at 30.
    return when {
        lang.startsWith("ru") -> 100
        name.contains("рус") || name.contains("russian") -> 95
        name.contains("дубл") || name.contains("дубляж") -> 90
        name.contains("закадр") -> 85
        track.isDefault -> 50
        lang.startsWith("en") || name.contains("english") || name.contains("original") -> 5
        else -> 30
    }
}
