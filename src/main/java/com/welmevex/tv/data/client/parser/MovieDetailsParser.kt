/*
 * Turns a movie page's HTML into a MovieDetails by reading fixed selectors for title, poster,
 * description, player iframe and rating, and by walking labeled list rows for year, quality and
 * translations. Relative URLs are resolved against baseUrl through UrlUtils.resolveUrl. Missing
 * elements give empty strings, empty lists or nulls instead of errors.
 */
package com.welmevex.tv.data.client.parser

import com.welmevex.tv.data.model.MovieDetails
import com.welmevex.tv.data.model.TranslationNameSanitizer
import com.welmevex.tv.data.model.TranslationOption
import com.welmevex.tv.data.util.UrlUtils
import org.jsoup.Jsoup

class MovieDetailsParser {
    fun parse(html: String, baseUrl: String): MovieDetails {
        val doc = Jsoup.parse(html, baseUrl)

        val title = doc.selectFirst("h1#s-title")?.text()?.trim().orEmpty()

        // The poster uses src and falls back to data-src when src is blank. With no poster img at
        // all, an empty string is passed to resolveUrl.
        val poster = UrlUtils.resolveUrl(
            doc.selectFirst(".poln-poster img")
                ?.let { it.attr("src").trim().ifEmpty { it.attr("data-src").trim() } }
                .orEmpty(),
            baseUrl,
        )

        // The fallback to .poln-desc applies only when #s-desc is absent. A present but empty
        // #s-desc gives an empty description.
        val description = doc.selectFirst("#s-desc")?.text()?.trim()
            ?: doc.selectFirst(".poln-desc")?.text()?.trim().orEmpty()
        // Strips a leading "Описание:" label, so "Описание: X" becomes "X".
        val cleanedDescription =
            if (description.startsWith("Описание:", ignoreCase = true)) {
                description.substringAfter("Описание:").trim()
            } else {
                description
            }

        var year: Int? = null
        var quality: String? = null
        var translations: List<TranslationOption> = emptyList()

        // Each li with a direct span child is read as a label/value row. If several rows match one
        // label, the last row wins because each match overwrites the variable.
        doc.select("li:has(> span)").forEach { row ->
            val label = row.selectFirst("span")?.text()?.trim()?.trimEnd(':').orEmpty()
            // ownText skips the text of child elements. When it is empty, the value is the full
            // row text minus the span text and a leading colon.
            val valueText = row.ownText().trim().ifEmpty {
                row.text().removePrefix(row.selectFirst("span")?.text().orEmpty())
                    .trim()
                    .trimStart(':')
                    .trim()
            }

            when {
                label.contains("Год", ignoreCase = true) -> {
                    // Takes the first run of four digits, so "2019–2020" gives 2019. With no
                    // match, year is null.
                    year = Regex("\\d{4}").find(valueText)?.value?.toIntOrNull()
                }

                label.contains("Качество", ignoreCase = true) -> {
                    quality = valueText.ifEmpty { null }
                }

                label.contains("Перевод", ignoreCase = true) -> {
                    // Translation elements come from the row itself. The .poln-play block is
                    // searched only when the row has none.
                    val translationLinks = row.select(
                        "a, [data-translation], [data-id], button",
                    ).ifEmpty {
                        doc.select(".poln-play [data-translation], .poln-play [data-id], .poln-play a[href]")
                    }

                    val parsed = translationLinks.mapNotNull { element ->
                        val text = element.text().trim()
                        // Elements with no text are dropped, even if they carry an id or URL.
                        if (text.isEmpty()) return@mapNotNull null
                        val dataId = element.attr("data-translation").ifEmpty { element.attr("data-id") }
                            .ifEmpty { null }
                        val href = element.attr("href")
                            .ifEmpty { element.attr("data-src") }
                            .ifEmpty { element.attr("data-url") }
                            .ifEmpty { null }
                            ?.let { UrlUtils.resolveUrl(it, baseUrl) }
                        TranslationOption(
                            name = text,
                            id = dataId,
                            iframeUrl = href,
                        )
                    }

                    // Without link elements, the value text is a comma-separated list of names.
                    translations = if (parsed.isNotEmpty()) {
                        parsed
                    } else {
                        // For example, "A, , B" yields the two options A and B.
                        valueText.split(",")
                            .map { it.trim() }
                            .filter { it.isNotEmpty() }
                            .map { TranslationOption(it) }
                    }.mapIndexed { index, option ->
                        option.copy(name = TranslationNameSanitizer.sanitize(option.name, index))
                    }
                }
            }
        }

        // Picks the first .poln-play iframe whose src is not blank.
        val playerIframeUrl = doc.select(".poln-play iframe").firstNotNullOfOrNull { iframe ->
            val src = iframe.attr("src").trim()
            if (src.isEmpty()) null else UrlUtils.resolveUrl(src, baseUrl)
        }

        // Comma decimals are accepted, so "7,5" becomes 7.5. If the IMDb-scoped element is missing
        // or does not parse, the first div.frate2-count in the document is tried.
        val siteRating = doc.selectFirst("div.fr2-imdb div.frate2-count")
            ?.text()
            ?.trim()
            ?.replace(',', '.')
            ?.toDoubleOrNull()
            ?: doc.selectFirst("div.frate2-count")
                ?.text()
                ?.trim()
                ?.replace(',', '.')
                ?.toDoubleOrNull()

        return MovieDetails(
            title = title,
            posterUrl = poster,
            description = cleanedDescription,
            year = year,
            quality = quality,
            translations = translations,
            playerIframeUrl = playerIframeUrl,
            siteRating = siteRating,
        )
    }
}
