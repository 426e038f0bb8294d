/*
 * Tracks which stream heights have failed for each translation and builds the quality menu from
 * the heights that remain. A key from qualityAvailabilityKey indexes an immutable map of
 * unavailable heights. markQualityUnavailable returns a new map when a height is added, and
 * visibleQualities filters the full list by that set before passing it to
 * qualityMenuForTranslation.
 */
package com.welmevex.tv.ui.player

import com.welmevex.tv.data.model.TranslationOption
import com.welmevex.tv.data.stream.qualityMenuForTranslation

/**
 * The key comes from the id, then the name, then the url, skipping blank values, and is "default"
 * when all of them are absent.
 */
internal fun qualityAvailabilityKey(option: TranslationOption?, url: String?): String =
    option?.id?.takeIf { it.isNotBlank() }
        ?: option?.name?.takeIf { it.isNotBlank() }
        ?: url?.takeIf { it.isNotBlank() }
        ?: "default"

internal fun markQualityUnavailable(
    current: Map<String, Set<Int>>,
    key: String,
    quality: Int
): Map<String, Set<Int>> {
    // Non-positive heights are ignored, and adding a height that is already present returns the
    // same map instance.
    if (quality <= 0) return current
    val existing = current[key].orEmpty()
    val next = existing + quality
    if (next == existing) return current
    return current + (key to next)
}

internal fun visibleQualities(
    allQualities: List<Int>,
    translation: TranslationOption?,
    unavailable: Set<Int>
): List<Int> {
    val available = allQualities.filterNot { it in unavailable }
    return qualityMenuForTranslation(translation, available)
}

internal fun effectiveQualityProfile(
    selected: com.welmevex.tv.data.stream.QualityProfile?,
    currentQuality: Int,
    profiles: List<com.welmevex.tv.data.stream.QualityProfile>
): com.welmevex.tv.data.stream.QualityProfile? {
    // An explicit choice wins; otherwise the profile matching the playing height is used, and a
    // null result is what isQualityAutoSelected treats as auto.
    if (selected != null) return selected
    return profiles.firstOrNull { it.height == currentQuality }
}

internal fun isQualityAutoSelected(
    selected: com.welmevex.tv.data.stream.QualityProfile?,
    currentQuality: Int,
    profiles: List<com.welmevex.tv.data.stream.QualityProfile>
): Boolean = effectiveQualityProfile(selected, currentQuality, profiles) == null
