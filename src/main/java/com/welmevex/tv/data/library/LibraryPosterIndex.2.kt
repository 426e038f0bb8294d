package com.welmevex.tv.data.library

import com.welmevex.tv.data.util.UrlUtils

// Index keys for a content link: "p:" keys by path, "i:" keys by numeric article id.
fun posterKeysFor(raw: String): List<String> {
    if (raw.isBlank()) return emptyList()
    val path = UrlUtils.contentKey(raw).substringBefore('#').substringBefore('?').trim()
    if (path.isBlank()) return emptyList()
    return buildList {
        if (path.startsWith("/")) add("p:$path")
        // "/123-title" yields both "p:/123-title" and "i:123".
        val numericPathId = numericArticlePath.find(path)?.groupValues?.get(1)
        // A bare id counts only with no leading zero and at most 18 digits.
        val articleId = numericPathId ?: path.takeIf { numericIdOnly.matches(it) }
        if (articleId != null) add("i:$articleId")
        if (articleId == null && !path.startsWith("/")) {
            add("p:$path")
        }
    }.distinct()
}

private val numericArticlePath = Regex("""^/(\d+)(?:[-.]|$)""")
private val numericIdOnly = Regex("""^[1-9][0-9]{0,17}$""")
