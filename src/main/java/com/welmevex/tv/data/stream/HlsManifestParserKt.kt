@file:JvmName("HlsManifestParserKt")

package com.welmevex.tv.data.stream

fun buildQualityProfilesFromOptions(options: List<Int>): List<QualityProfile> {
    return options
        .filter { it > 0 }
        .distinct()
        .sortedDescending()
        .map { height ->
            when (height) {
                2160 -> QualityProfile("", height)
                1440 -> QualityProfile("", height, 2560)
                1080 -> QualityProfile("", height, 1920)
                720 -> QualityProfile("", height, 1280)
                else -> QualityProfile("$height", height)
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
