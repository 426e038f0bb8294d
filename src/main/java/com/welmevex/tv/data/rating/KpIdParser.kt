package com.welmevex.tv.data.rating

/** Extract the Kinopoisk id from detail page HTML. */
object KpIdParser {

    // Matches a `[kp]` key with optional quotes around the key and the value.
    private val pattern = Regex("""\"?\[kp]\"?\s*:\s*\"?(\d{1,10})\"?""")

    /**
     * Ten digits can overflow Int. Such ids, and 0, give null.
     */
    fun extractKpId(html: String): Int? =
        pattern.find(html)?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it > 0 }
}
