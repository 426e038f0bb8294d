/*
 * Finds the site's mirror addresses in the HTML of a Telegram channel page and reduces each to a
 * bare https origin. extractCandidates reads the channel description first, then the message
 * texts, and passes every URL through normalizeCandidate. That step drops non-http(s) links,
 * Telegram hosts and hosts outside the mirror domain. A linked set removes duplicates and keeps
 * first-seen order, so mirrors in the description come before those in messages.
 */
package com.welmevex.tv.data.mirror

import java.net.URI
import java.util.Locale
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

class TelegramMirrorParser {

    fun extractCandidates(html: String): List<String> {
        val doc = Jsoup.parse(html)
        val candidates = linkedSetOf<String>()
        val latestDescription = doc.selectFirst(".tgme_channel_info_description")
        latestDescription?.let { desc ->
            extractUrlsFromElement(desc).mapNotNull(::normalizeCandidate).forEach(candidates::add)
        }
        // Messages are walked from the last in the document to the first, so later messages come
        // ahead of earlier ones.
        doc.select(".tgme_widget_message_text").reversed().forEach { text ->
            extractUrlsFromElement(text).mapNotNull(::normalizeCandidate).forEach(candidates::add)
        }

        return candidates.toList()
    }

    private fun extractUrlsFromElement(element: Element): List<String> {
        val urls = mutableListOf<String>()

        element.select("a[href]").forEach { anchor ->
            val href = anchor.attr("href").trim()
            if (href.isNotEmpty()) {
                urls.add(href)
            }
        }

        val plainText = element.text()
        // The regex also catches bare URLs in the text; any that repeat an anchor href are removed
        // later by the set.
        urlRegex.findAll(plainText).forEach { matchResult ->
            urls.add(matchResult.value)
        }

        return urls
    }

    private fun normalizeCandidate(rawUrl: String): String? {
        // A malformed string yields null instead of throwing.
        val uri = runCatching { URI(rawUrl.trim()) }.getOrNull() ?: return null
        if (uri.scheme == null) {
            return null
        }
        if (!(uri.scheme.equals("http", ignoreCase = true) ||
                uri.scheme.equals("https", ignoreCase = true))
        ) {
            return null
        }

        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        // The match needs a dot before the suffix, so "x.t.me" is ignored but "at.me" is not.
        if (ignoredHosts.any { blocked -> host == blocked || host.endsWith(".$blocked") }) {
            return null
        }

        val normalizedHost = host.removePrefix("www.")
        if (!isAllowedMirrorHost(normalizedHost)) {
            return null
        }

        val port = when {
            uri.port == -1 || uri.port == 80 || uri.port == 443 -> ""
            else -> ":${uri.port}"
        }
        return "https://$normalizedHost$port"
    }

    /**
     * Matches stop at whitespace, quotes or angle brackets, so trailing punctuation stays in the
     * match.
     */
    private val urlRegex = Regex("https?://[^\\s\"'<>]+")

    companion object {
        // Exact domain or a subdomain of the site's mirror domain (MirrorRepository's default
        // mirror); "x4k-film.lol" is rejected.
        fun isAllowedMirrorHost(host: String): Boolean {
            val lower = host.lowercase(Locale.ROOT)
            return lower == "4k-film.lol" || lower.endsWith(".4k-film.lol")
        }
    }

    private val ignoredHosts = setOf(
        "t.me",
        "telegram.org",
        "telesco.pe",
        "telegra.ph",
        "telegram.me"
    )
}
