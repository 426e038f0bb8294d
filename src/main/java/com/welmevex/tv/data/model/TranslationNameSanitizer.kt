package com.welmevex.tv.data.model

object TranslationNameSanitizer {
    /**
     * Allows one or more backslashes before the u, so doubly escaped sequences decode too.
     */
    private val UNICODE_ESCAPE_REGEX = Regex("""\\+u([0-9a-fA-F]{4})""")

    fun decodeUnicode(raw: String): String = UNICODE_ESCAPE_REGEX.replace(raw) { match ->
        match.groupValues[1]
            .toIntOrNull(16)
            ?.toChar()
            ?.toString()
            ?: match.value
    }

    fun isUrlLike(name: String): Boolean {
        val lower = name.trim().lowercase()
        return lower.startsWith("http://") ||
                lower.startsWith("https://") ||
                lower.startsWith("//") ||
                lower.contains("token_movie")
    }

    fun sanitize(raw: String, index: Int): String {
        val decoded = decodeUnicode(raw).trim()
        // The index is zero-based, so index 0 yields label number 1.
        return if (decoded.isBlank() || isUrlLike(decoded)) "\u041e\u0437\u0432\u0443\u0447\u043a\u0430 ${index + 1}" else decoded
    }
}
