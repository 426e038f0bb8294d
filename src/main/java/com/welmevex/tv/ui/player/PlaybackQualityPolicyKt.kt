/*
 * Picks a playback quality, an integer compared against the source and display heights, from a
 * list of offered values. Every chooser first reduces the list to distinct positive values sorted
 * highest first. The initial chooser also drops values above a positive source height and values
 * already marked failed, then branches on whether the device is a television. The auto chooser is
 * the initial chooser with no user preference. The decoder fallback steps down to the next lower
 * value that has not failed. Each chooser returns null when no value is left.
 */
@file:JvmName("PlaybackQualityPolicyKt")

package com.welmevex.tv.ui.player

private const val PHONE_CONSERVATIVE_MAX_HEIGHT = 720

internal fun chooseInitialPlaybackQuality(
    request: InitialPlaybackQualityRequest,
): Int? {
    val sourceHeight = request.sourceMaxHeight?.takeIf { it > 0 }
    val qualities = request.availableQualities
        .normalizedQualities()
        .filter { sourceHeight == null || it <= sourceHeight }
        .filterNot(request.failedQualities::contains)
    if (qualities.isEmpty()) return null

    val preferred = request.userPreferredQuality?.takeIf { it > 0 }
    if (request.deviceCapability.isTelevision) {
        if (request.deviceCapability.isLowRam) {
            // Low-RAM televisions cap the target at 480; for example, a preference of 1080 with
            // offered [1080, 720, 360] yields 360, and if nothing is at or below the target the
            // lowest offered value is used.
            val lowRamTarget = preferred?.coerceAtMost(480) ?: 480
            return qualities.nearestAtOrBelow(lowRamTarget) ?: qualities.last()
        }
        // Other televisions take the highest value not above the preference, or else the highest
        // value offered.
        preferred?.let { qualities.nearestAtOrBelow(it) }?.let { return it }
        return qualities.first()
    }

    val withinDeviceCap = qualities.filter(
        request.deviceCapability.confirmedCompatibleQualities::contains,
    )
    val target = when {
        // A preference counts only if the device has confirmed it as compatible; an unconfirmed
        // preference falls through to the display-based fallback below.
        preferred != null && preferred in request.deviceCapability.confirmedCompatibleQualities ->
            qualities.nearestAtOrBelow(preferred)
        preferred == null -> withinDeviceCap.firstOrNull()
        else -> null
    }
    if (target != null) return target

    // A missing or non-positive display height becomes 720, and larger heights are clamped to 720.
    val displayHeight = request.deviceCapability.displayHeightPx
        ?.takeIf { it > 0 }
        ?.coerceAtMost(PHONE_CONSERVATIVE_MAX_HEIGHT)
        ?: PHONE_CONSERVATIVE_MAX_HEIGHT
    // For example, a preference of 1080 on a 1080 display targets 720, so offered [1080, 480]
    // yields 480.
    val fallbackTarget = (preferred?.coerceAtMost(displayHeight) ?: displayHeight)
    return qualities.nearestAtOrBelow(fallbackTarget) ?: qualities.last()
}

internal fun chooseAutoPlaybackQuality(
    availableQualities: List<Int>,
    capability: PlaybackDeviceCapability,
    sourceMaxHeight: Int? = null,
    failedQualities: Set<Int> = emptySet(),
): Int? = chooseInitialPlaybackQuality(
    InitialPlaybackQualityRequest(
        userPreferredQuality = null,
        availableQualities = availableQualities,
        sourceMaxHeight = sourceMaxHeight,
        deviceCapability = capability,
        failedQualities = failedQualities,
    ),
)

/**
 * Ignores the source height; for example, current 720, offered [1080, 720, 480, 360] and failed
 * {480} yields 360, and null means nothing lower remains.
 */
internal fun chooseDecoderFallbackQuality(
    currentQuality: Int,
    availableQualities: List<Int>,
    failedQualities: Set<Int>,
): Int? =
    availableQualities.normalizedQualities()
        .firstOrNull { it < currentQuality && it !in failedQualities }

private fun List<Int>.normalizedQualities(): List<Int> =
    filter { it > 0 }.distinct().sortedDescending()

// Qualities are sorted descending, so the first match is the highest one not above the request.
private fun List<Int>.nearestAtOrBelow(requested: Int): Int? =
    firstOrNull { it <= requested }
