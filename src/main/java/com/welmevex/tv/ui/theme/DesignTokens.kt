package com.welmevex.tv.ui.theme

/** WCAG contrast ratio for two opaque ARGB colours (range 1..21). */
fun contrastRatioArgb(first: Long, second: Long): Double {
    val lum1 = relativeLuminanceArgb(first)
    val lum2 = relativeLuminanceArgb(second)
    val lighter = maxOf(lum1, lum2)
    val darker = minOf(lum1, lum2)
    // The 0.05 offset keeps pure black from dividing by zero; black on white gives 1.05 / 0.05 =
    // 21.
    return (lighter + 0.05) / (darker + 0.05)
}

fun relativeLuminanceArgb(argb: Long): Double {
    fun channel(c8: Long): Double {
        // Masking keeps the low eight bits, dropping alpha and higher channels after each shift.
        val c = (c8 and 0xFF).toDouble() / 255.0
        return if (c <= 0.03928) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
    }
    val r = channel(argb shr 16)
    val g = channel(argb shr 8)
    val b = channel(argb)
    return 0.2126 * r + 0.7152 * g + 0.0722 * b
}

/** Reduce‑motion forces every duration to zero. */
fun effectiveDurationMillis(baseMillis: Int, reduceMotion: Boolean): Int =
    if (reduceMotion) 0 else baseMillis
