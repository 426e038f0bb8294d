/*
 * Derives a favorite's identity from an id or page URL and merges duplicates. favoriteKey reduces
 * a content key to its path, or to the leading number of that path. normalizeFavoriteRef applies
 * this to a MediaRef. distinctFavorites groups the normalized refs by id and keeps first-seen
 * order.
 */
@file:JvmName("FavoriteIdentityKt")

package com.welmevex.tv.data.library

import com.welmevex.tv.data.util.UrlUtils

/**
 * Matches a first path segment made of digits followed by '-', '.' or the end. For example,
 * "/123-name.html" gives "123", while "/123abc" does not match.
 */
internal val numericArticlePath = Regex("""^/(\d+)(?:[-.]|$)""")

fun favoriteKey(idOrPageUrl: String): String {
    val path = UrlUtils.contentKey(idOrPageUrl).substringBefore('#').substringBefore('?')
    val numericId = numericArticlePath.find(path)?.groupValues?.get(1)
    return numericId ?: path
}

fun normalizeFavoriteRef(ref: MediaRef): MediaRef {
    val source = ref.pageUrl.ifBlank { ref.id }
    val path = UrlUtils.contentKey(source).substringBefore('#').substringBefore('?')
    // A path is used as the key source only if it starts with '/' and is not "/". Otherwise the
    // raw id is keyed.
    val identity = favoriteKey(path.takeIf { it.startsWith("/") && it != "/" } ?: ref.id)
    return ref.copy(
        id = identity,
        pageUrl = path.ifBlank { identity },
    )
}

fun distinctFavorites(items: List<MediaRef>): List<MediaRef> =
    items
        .fold(linkedMapOf<String, MediaRef>()) { out, original ->
            val ref = normalizeFavoriteRef(original)
            // Refs whose normalized id is blank are dropped.
            if (ref.id.isBlank()) {
                out
            } else {
                // On a duplicate, the first entry keeps its own non-blank title and poster and
                // fills blanks from the later ref. It prefers a non-root path for pageUrl.
                out[ref.id] =
                    out[ref.id]?.let { current ->
                        current.copy(
                            title = current.title.ifBlank { ref.title },
                            posterUrl = current.posterUrl.ifBlank { ref.posterUrl },
                            pageUrl =
                                when {
                                    current.pageUrl.startsWith("/") && current.pageUrl != "/" -> current.pageUrl
                                    ref.pageUrl.startsWith("/") && ref.pageUrl != "/" -> ref.pageUrl
                                    else -> current.pageUrl
                                },
                        )
                    } ?: ref
                out
            }
        }.values
        .toList()
