/*
 * Shortens an audio label to one word by removing a leading parenthesized part and one dub or
 * audio prefix, then taking the first word.
 */
package com.welmevex.tv.ui.player

import kotlin.text.Regex

fun shortAudioLabel(label: String?): String {
    val raw = label?.takeIf { it.isNotBlank() }?.trim().orEmpty()
    if (raw.isBlank()) return ""
    var text = raw
    if (text.startsWith("(")) {
        val close = text.indexOf(')')
        if (close > 0) text = text.substring(close + 1).trim()
    }
    // Only the first matching prefix is stripped.
    for (prefix in listOf("DUB ", "Dub ", "dub ", "AUDIO ", "Audio ")) {
        if (text.startsWith(prefix)) {
            text = text.substring(prefix.length).trim()
            break
        }
    }
    // If nothing remains, as with "(EN)", the trimmed original label is returned.
    return text.split(Regex("\\s+")).firstOrNull { it.isNotBlank() } ?: raw
}
