/*
 * Turns stream heights into quality menu entries, deduplicated, highest first, with non-positive
 * heights dropped; explicit heights win, and manifest variant heights are used only when none are
 * given.
 */
@file:JvmName("HlsManifestParserKt")

package com.welmevex.tv.data.stream

fun buildQualityProfilesFromOptions(options: List<Int>): List<QualityProfile> {
    return options
        .filter { it > 0 }
        .distinct()
        .sortedDescending()
        .map { height ->
            when (height) {
                // Only 1440, 1080 and 720 get a width argument; 2160 and other heights pass just
                // label and height.
                2160 -> QualityProfile("4K", height)
                1440 -> QualityProfile("1440p", height, 2560)
                1080 -> QualityProfile("1080p", height, 1920)
                720 -> QualityProfile("720p", height, 1280)
                else -> QualityProfile("${height}p", height)
            }
        }
}

fun buildMenuQualityProfiles(
    availableQualities: List<Int>,
    manifestVariants: List<HlsVariant>
): List<QualityProfile> {
    return if (availableQualities.isNotEmpty()) {
        buildQualityProfilesFromOptions(availableQualities)
    } else {
        buildQualityProfilesFromOptions(manifestVariants.map(HlsVariant::height))
    }
}
