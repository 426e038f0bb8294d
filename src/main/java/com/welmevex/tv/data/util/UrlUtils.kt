package com.welmevex.tv.data.util

import java.net.URI
import java.util.Locale

object UrlUtils {

    /**
     * Resolves relative URLs to absolute, handling protocol-relative (//host/p),
     * root-relative (/p) and bare-relative (path.mp4) paths.
     */
    fun resolveUrl(url: String, baseUrl: String): String {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return ""
        if (trimmed.startsWith("//")) return "https:$trimmed"
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
        return try {
            URI("${baseUrl.trimEnd('/')}/").resolve(trimmed).toString()
        } catch (_: Exception) {
            // Fallback: simple concat
            "${baseUrl.trimEnd('/')}${if (trimmed.startsWith("/")) "" else "/"}$trimmed"
        }
    }

    /**
     * Parses the season/episode marker from the fragment of [urlOrPath].
     * Returns null when absent or malformed.
     */
    fun parseSeriesFragment(urlOrPath: String?): Pair<Int, Int>? {
        if (urlOrPath == null) return null
        val frag = urlOrPath.trim().substringAfter('#', "").lowercase(Locale.ROOT)
        if (!frag.startsWith("s")) return null
        val parts = frag.removePrefix("s").split("e")
        if (parts.size != 2) return null
        val season = parts[0].toIntOrNull() ?: return null
        val episode = parts[1].toIntOrNull() ?: return null
        if (season <= 0 || episode <= 0) return null
        return season to episode
    }

    /** Referer for balancer requests: the page URL without fragment, or [baseUrl]. */
    fun balancerReferer(pageUrlOrPath: String, baseUrl: String): String {
        val pageUrl = resolveUrl(pageUrlOrPath.substringBefore('#'), baseUrl)
        return pageUrl.takeIf { it.isNotBlank() && (it.startsWith("http://") || it.startsWith("https://")) }
            ?: baseUrl
    }

    /**
     * Normalizes absolute or relative film/episode URLs to app path keys.
     * Keeps only pathname (+ fragment) from absolute URLs and root-relative paths.
     */
    fun contentKey(urlOrPath: String): String {
        val value = urlOrPath.trim()
        if (value.isEmpty()) return ""
        if (value.startsWith("/")) return value

        val hasAbsoluteHint = value.contains("://") || value.contains('.') || value.contains('/')
        if (!hasAbsoluteHint) return value

        val withScheme = when {
            value.startsWith("http://") || value.startsWith("https://") -> value
            else -> "https://$value"
        }
        return try {
            val uri = URI(withScheme)
            buildString {
                append(uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/")
                if (!uri.rawFragment.isNullOrEmpty()) {
                    append('#')
                    append(uri.rawFragment)
                }
            }
        } catch (_: Exception) {
            value
        }
    }

    fun host(url: String): String = try {
        val withScheme = if (url.startsWith("http://") || url.startsWith("https://")) url else "https://$url"
        URI(withScheme).host?.removePrefix("www.").orEmpty()
    } catch (_: Exception) {
        ""
    }

    // --- Query-string helpers that preserve a trailing #fragment. ---

    /** Splits a URL into its path part, ordered query params, and a #fragment. */
    private fun splitUrl(url: String): Triple<String, List<String>, String> {
        val hash = url.indexOf('#')
        val fragment = if (hash >= 0) url.substring(hash) else ""
        val withoutFragment = if (hash >= 0) url.substring(0, hash) else url
        val q = withoutFragment.indexOf('?')
        val path = if (q >= 0) withoutFragment.substring(0, q) else withoutFragment
        val params = if (q >= 0) {
            withoutFragment.substring(q + 1).split('&').filter { it.isNotEmpty() }
        } else emptyList()
        return Triple(path, params, fragment)
    }

    /** Returns [url] with query param [key] set to [value] (replacing any existing value). */
    fun replaceQueryParam(url: String, key: String, value: String): String {
        val (path, params, fragment) = splitUrl(url)
        val kept = params.filterNot { it.substringBefore('=') == key }
        return "$path?" + (kept + "$key=$value").joinToString("&") + fragment
    }

    /** Returns [url] with query param [key]=[value] appended (duplicates allowed). */
    fun appendQueryParam(url: String, key: String, value: String): String {
        val (path, params, fragment) = splitUrl(url)
        return "$path?" + (params + "$key=$value").joinToString("&") + fragment
    }

    /** Returns [url] with query param [key] removed. */
    fun dropQueryParam(url: String, key: String): String {
        val (path, params, fragment) = splitUrl(url)
        val kept = params.filterNot { it.substringBefore('=') == key }
        return if (kept.isEmpty()) "$path$fragment" else "$path?${kept.joinToString("&")}$fragment"
    }

    /** Reads query param [key] from [url], or null when absent or blank. */
    fun readQueryParam(url: String, key: String): String? {
        val (_, params, _) = splitUrl(url)
        return params.firstOrNull { it.substringBefore('=') == key }
            ?.substringAfter('=', "")
            ?.takeIf { it.isNotBlank() }
    }
}
