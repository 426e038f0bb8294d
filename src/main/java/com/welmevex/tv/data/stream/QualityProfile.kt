package com.welmevex.tv.data.stream

/**
 * HLS quality preset: a label, a target height and an optional maximum width.
 */
data class QualityProfile(val label: String, val height: Int, val maxWidth: Int = Int.MAX_VALUE) {
    /** The part of [label] before the first space. */
    val shortLabel: String get() = label.substringBefore(' ')
}
