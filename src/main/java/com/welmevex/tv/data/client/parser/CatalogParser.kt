/*
 * Turns catalog or search-result HTML into Movie entries using jsoup. parse first looks for
 * catalog cards, and only when there are none does it fall back to the search-result layout. Both
 * paths resolve links and thumbnails against baseUrl and take the title from the image alt text,
 * or from a title element when that is blank. Both skip entries that lack a title or URL.
 */
package com.welmevex.tv.data.client.parser

import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.data.util.UrlUtils
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class CatalogParser {

    /**
     * Captures the digits between a slash and a hyphen. For example, "/1234-some-title.html" gives
     * "1234". A URL without that shape gives no match, and the movie gets an empty id.
     */
    private val idRegex = Regex("""/(\d+)-""")

    fun parse(html: String, baseUrl: String): List<Movie> {
        val doc = Jsoup.parse(html, baseUrl)

        // Try homepage/catalog layout first
        val cards = doc.select("div.krat123")
        // A page with no catalog cards goes to the search layout, including an empty body. That
        // layout returns an empty list if it has no matches either.
        if (cards.isEmpty()) {
            // Fallback: try search results layout
            return parseSearchResults(doc, baseUrl)
        }

        val movies = mutableListOf<Movie>()

        for (card in cards) {
            val link = card.selectFirst("a.krat123-poster") ?: continue
            val href = link.attr("href")
            val url = UrlUtils.resolveUrl(href, baseUrl)
            val img = link.selectFirst("img")
            // src is preferred. data-src is used only when src is missing or blank after trimming.
            // If both are empty, an empty string is resolved against baseUrl.
            val rawThumb = img?.attr("src")?.trim().orEmpty()
                .ifEmpty { img?.attr("data-src")?.trim().orEmpty() }
            val thumbnailUrl = UrlUtils.resolveUrl(rawThumb, baseUrl)
            val title = img?.attr("alt")?.trim().orEmpty()
                .ifEmpty { card.selectFirst(".krat123-title")?.text()?.trim().orEmpty() }
            // The id is looked up in the resolved URL first, then in the raw href. The search
            // layout checks only the resolved URL.
            val id = idRegex.find(url)?.groupValues?.get(1)
                ?: idRegex.find(href)?.groupValues?.get(1)
                ?: ""
            val is4K = card.selectFirst("div.uhd") != null

            if (title.isNotEmpty() && url.isNotEmpty()) {
                movies.add(Movie(id, title, url, thumbnailUrl, is4K))
            }
        }

        return movies
    }

    private fun parseSearchResults(doc: Document, baseUrl: String): List<Movie> {
        val movies = mutableListOf<Movie>()
        for (link in doc.select("a.sres-wrap")) {
            val href = link.attr("href")
            val url = UrlUtils.resolveUrl(href, baseUrl)
            // Prefers an image inside the .sres-img block and falls back to the first image
            // anywhere in the link. With no image at all, the title must come from .sres-title or
            // the entry is skipped.
            val img = link.selectFirst(".sres-img img") ?: link.selectFirst("img")
            val rawThumb = img?.attr("src")?.trim().orEmpty()
                .ifEmpty { img?.attr("data-src")?.trim().orEmpty() }
            val thumbnailUrl = UrlUtils.resolveUrl(rawThumb, baseUrl)
            val title = img?.attr("alt")?.trim().orEmpty()
                .ifEmpty { link.selectFirst(".sres-title")?.text()?.trim().orEmpty() }
            val id = idRegex.find(url)?.groupValues?.get(1) ?: ""
            val is4K = link.selectFirst("div.uhd") != null

            if (title.isNotEmpty() && url.isNotEmpty()) {
                movies.add(Movie(id, title, url, thumbnailUrl, is4K))
            }
        }
        return movies
    }
}
