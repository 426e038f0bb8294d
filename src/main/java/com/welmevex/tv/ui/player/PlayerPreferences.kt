/*
 * Stores the player's preferred translation name and audio label in SharedPreferences, trimming
 * values and removing the key when given null or blank. Both getters treat a stored translation
 * name that isAudioLabel accepts as a misplaced audio label: they move it to the audio label key
 * and drop the translation key. After that, the translation getter returns null for it and the
 * audio getter returns that value.
 */
package com.welmevex.tv.ui.player

import android.content.SharedPreferences

/** Persisted audio-track and translation preferences of the player. */
object PlayerPreferences {
    const val PREF_TRANSLATION_NAME = "preferred_translation_name"
    const val PREF_AUDIO_LABEL = "preferred_audio_label"

    fun isAudioLabel(value: String): Boolean {
        val text = value.trim()
        // A value that starts with "(" and contains ")" anywhere counts, e.g. "(AC3) Track".
        if (text.startsWith("(") && text.contains(")")) return true
        if (text.contains("DUB", ignoreCase = true) &&
            !text.contains("дублированный", ignoreCase = true)
        ) return true
        if (text.contains("Russian", ignoreCase = true) || text.contains("English", ignoreCase = true)) return true
        // Matches a lone digit-dot-digit group, so "Track 5.1" counts as an audio label.
        if (text.contains(Regex("\\b\\d\\.\\d\\b"))) return true
        return false
    }

    fun getPreferredTranslationName(prefs: SharedPreferences): String? {
        val stored = prefs.getString(PREF_TRANSLATION_NAME, null)?.trim()?.takeIf { it.isNotEmpty() }
        if (stored == null) return null
        if (isAudioLabel(stored)) {
            prefs.edit().apply {
                // Keeps an audio label that is already stored; the translation key is removed
                // either way.
                if (!prefs.contains(PREF_AUDIO_LABEL)) putString(PREF_AUDIO_LABEL, stored)
                remove(PREF_TRANSLATION_NAME)
            }.apply()
            return null
        }
        return stored
    }

    fun getPreferredAudioLabel(prefs: SharedPreferences): String? {
        val stored = prefs.getString(PREF_AUDIO_LABEL, null)?.trim()?.takeIf { it.isNotEmpty() }
        if (stored != null) return stored
        val legacy = prefs.getString(PREF_TRANSLATION_NAME, null)?.trim()?.takeIf { it.isNotEmpty() }
        if (legacy != null && isAudioLabel(legacy)) {
            prefs.edit()
                .putString(PREF_AUDIO_LABEL, legacy)
                .remove(PREF_TRANSLATION_NAME)
                .apply()
            return legacy
        }
        return null
    }

    fun setPreferredTranslationName(prefs: SharedPreferences, name: String?) {
        prefs.edit().apply {
            if (name.isNullOrBlank()) remove(PREF_TRANSLATION_NAME) else putString(PREF_TRANSLATION_NAME, name.trim())
        }.apply()
    }

    fun setPreferredAudioLabel(prefs: SharedPreferences, label: String?) {
        prefs.edit().apply {
            if (label.isNullOrBlank()) remove(PREF_AUDIO_LABEL) else putString(PREF_AUDIO_LABEL, label.trim())
        }.apply()
    }
}
