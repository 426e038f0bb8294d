/*
 * Decides whether to tell the user that playback started below the requested height. It returns a
 * reason and a localized message, or null when no notice is due.
 */
package com.welmevex.tv.ui.player

internal fun initialQualityAdjustment(
    requestedHeight: Int?,
    selectedHeight: Int,
    mappedQualities: Collection<Int>,
    sourceMaxHeight: Int?,
    isRestore: Boolean,
    previouslyNotified: Pair<Int, Int>?
): InitialQualityAdjustment? {
    val requested = requestedHeight?.takeIf { it > 0 } ?: return null
    // Restores, unknown selections, and selections at or above the request need no notice.
    if (isRestore || selectedHeight <= 0 || selectedHeight >= requested) return null
    if (previouslyNotified == requested to selectedHeight) return null
    val capped = sourceMaxHeight?.takeIf { it > 0 }?.let { max -> requested > max } == true
    // A request above a positive source cap counts as missing even if it is listed; for example,
    // requested 2160 with a cap of 1080 gives ABSENT_QUALITY.
    val streamMissing = mappedQualities.none { it == requested && !capped }
    val reason =
        when {
            streamMissing -> QualityAdjustmentReason.ABSENT_QUALITY
            else -> QualityAdjustmentReason.INITIAL_POLICY
        }
    val message =
        when (reason) {
            QualityAdjustmentReason.INITIAL_POLICY ->
                "Для совместимости с устройством выбрано ${qualityLabel(selectedHeight)} вместо ${qualityLabel(requested)}"
            else ->
                "${qualityLabel(requested)} недоступно в текущем потоке. Выбрано ${qualityLabel(selectedHeight)}"
        }
    return InitialQualityAdjustment(requested, selectedHeight, reason, message)
}

/**
 * Heights of 2160 and above show as 4K; for example, 720 shows as 720p.
 */
internal fun qualityLabel(height: Int): String =
    if (height >= 2160) "4K" else "${height}p"
