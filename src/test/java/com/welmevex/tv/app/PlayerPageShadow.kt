package com.welmevex.tv.app

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.ValueCallback
import android.webkit.WebView
import com.welmevex.tv.data.stream.HlsManifestParser
import com.welmevex.tv.data.stream.HlsVariant
import com.welmevex.tv.data.stream.WebViewStreamResolver
import com.welmevex.tv.ui.player.KICKSTART_SCRIPT
import com.welmevex.tv.ui.player.PAUSE_SCRIPT
import com.welmevex.tv.ui.player.PLAY_SCRIPT
import com.welmevex.tv.ui.player.STATE_PROBE_SCRIPT
import com.welmevex.tv.ui.player.WS_SOURCES_FULL_PROBE_SCRIPT
import com.welmevex.tv.ui.player.buildPageFetchScript
import com.welmevex.tv.ui.player.buildPageMediaReleaseScript
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import com.google.gson.GsonBuilder
import org.jsoup.Jsoup
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * The player page's scripts, a plain stand-in for what a browser runs (Robolectric's WebView runs
 * no script): a shadow of WebView that, once the app loads its wrapper page, reads the player page
 * the wrapper's iframe names from the site stand-in, follows the page's HLS source to its master
 * and media playlists, and keeps the page player's state (its video's duration, position moving
 * with the clock while it plays, the qualities with their playlist URLs). The app's scripts are
 * told apart by the app's own constants and builders and answered from that state, the way
 * evaluateJavascript hands a result back (JSON, on the main thread). The page fetch is done as the
 * page's fetch does it: the URL read here, the body posted to the app's local proxy.
 * Registered through @Config(shadows = ...) by the tests that start the app.
 */
@Implements(WebView::class)
class PlayerPageShadow : ShadowWebView() {
    @Volatile private var page: Page? = null
    private val main = Handler(Looper.getMainLooper())

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        val src = Jsoup.parse(data.orEmpty(), baseUrl.orEmpty()).selectFirst("iframe[src]")?.absUrl("src")
        page = src?.let { Page(it, baseUrl.orEmpty()).also { page -> network.execute(page::load) } }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val page = page
        val result: Any? = when {
            page == null -> null
            script == STATE_PROBE_SCRIPT -> json.toJson(page.state())
            script == WebViewStreamResolver.QUALITY_MAP_PROBE_SCRIPT -> page.qualityMap()?.let(json::toJson) ?: ""
            // The page's player has one HLS source: no switchable audio sources.
            script == WS_SOURCES_FULL_PROBE_SCRIPT -> ""
            script == KICKSTART_SCRIPT -> if (page.play()) "player=yes,video=yes,playerPlay=ok,videoPlay=ok" else "no-player"
            script == PLAY_SCRIPT -> page.play().let { null }
            script == PAUSE_SCRIPT -> page.pause().let { null }
            script == buildPageMediaReleaseScript() -> page.pause().let { true }
            else -> PAGE_FETCH.match(script)?.let { (id, url, port) ->
                network.execute { page.fetch(id.toInt(), unescape(url), port.toInt()) }
                null
            }
        }
        // A real WebView hands back the script's value as JSON (a string quoted), later, on the UI thread.
        if (callback != null) main.post { callback.onReceiveValue(json.toJson(result)) }
    }

    /** The player page in the wrapper's iframe and its player's video. */
    private class Page(private val url: String, private val referer: String) {
        @Volatile private var variants: List<HlsVariant> = emptyList()
        private var durationMs = 0L
        private var quality = 0
        private var positionMs = 0L
        private var playingSince: Long? = null

        /** Reads the page, its player's HLS source, the master playlist and one media playlist. */
        fun load() = runCatching {
            val html = get(url).body.toString(Charsets.UTF_8)
            val source = URI(url).resolve(Regex("var hls = \"([^\"]+)\"").find(html)!!.groupValues[1]).toString()
            val master = HlsManifestParser().parse(get(source).body.toString(Charsets.UTF_8), source)
            val media = get(master.variants.first().playlistUrl).body.toString(Charsets.UTF_8)
            synchronized(this) {
                durationMs = (Regex("#EXTINF:([\\d.]+)").findAll(media).sumOf { it.groupValues[1].toDouble() } * 1000).toLong()
                quality = master.variants.maxOf { it.height }
                variants = master.variants
            }
        }

        private val loaded get() = variants.isNotEmpty()

        @Synchronized fun position(): Long =
            (positionMs + (playingSince?.let { SystemClock.uptimeMillis() - it } ?: 0L)).coerceAtMost(durationMs)

        @Synchronized fun play(): Boolean {
            if (loaded && playingSince == null) playingSince = SystemClock.uptimeMillis()
            return loaded
        }

        @Synchronized fun pause() {
            positionMs = position()
            playingSince = null
        }

        /** What the state probe reads off the page's video and player. */
        @Synchronized fun state(): Map<String, Any> {
            if (!loaded) return mapOf("ok" to false)
            val t = position()
            val current = variants.first { it.height == quality }
            return mapOf("ok" to true, "t" to t / 1000.0, "d" to durationMs / 1000.0, "paused" to (playingSince == null || t >= durationMs),
                "ended" to (t >= durationMs), "rs" to 4, "vw" to current.width, "vh" to current.height, "q" to quality,
                "opts" to variants.map { it.height }, "playerMedia" to true)
        }

        /** The player's current source: its qualities and their playlist URLs. */
        @Synchronized fun qualityMap(): Map<String, Any>? = variants.takeIf { it.isNotEmpty() }?.let { list ->
            mapOf("options" to list.map { it.height }, "current" to quality, "urls" to list.associate { it.height.toString() to it.playlistUrl })
        }

        /** The page's fetch of [target], its response posted to the local proxy as request [id]. */
        fun fetch(id: Int, target: String, proxyPort: Int) {
            val response = runCatching { get(target) }.getOrNull()
            val query = if (response == null) "code=599" else "code=${response.code}&ct=" + URLEncoder.encode(response.type, "UTF-8")
            runCatching {
                (URL("http://127.0.0.1:$proxyPort/push?id=$id&$query").openConnection() as HttpURLConnection).run {
                    requestMethod = "POST"
                    doOutput = true
                    outputStream.use { it.write(response?.body ?: ByteArray(0)) }
                    responseCode.also { disconnect() }
                }
            }
        }

        private class Response(val code: Int, val type: String, val body: ByteArray)

        private fun get(target: String): Response = (URL(target).openConnection() as HttpURLConnection).run {
            setRequestProperty("Referer", referer)
            val body = (if (responseCode < 400) inputStream else errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            Response(responseCode, contentType.orEmpty(), body).also { disconnect() }
        }
    }

    /**
     * The scripts one of the app's builders makes, read back into their arguments: the builder's
     * script for [markers] is the pattern, each marker standing for its argument.
     */
    private class BuiltScript(private val markers: List<String>, build: (List<String>) -> String) {
        private val regex: Regex = build(markers).let { template ->
            val pattern = StringBuilder()
            val seen = mutableSetOf<Int>()
            var last = 0
            Regex(markers.joinToString("|") { Regex.escape(it) }).findAll(template).forEach { m ->
                val i = markers.indexOf(m.value)
                pattern.append(Regex.escape(template.substring(last, m.range.first)))
                    .append(if (seen.add(i)) "(?<g$i>.*?)" else "\\k<g$i>")
                last = m.range.last + 1
            }
            Regex(pattern.append(Regex.escape(template.substring(last))).toString(), RegexOption.DOT_MATCHES_ALL)
        }

        fun match(script: String): List<String>? =
            regex.matchEntire(script)?.let { m -> markers.indices.map { (m.groups as MatchNamedGroupCollection)["g$it"]!!.value } }
    }

    companion object {
        private val json = GsonBuilder().disableHtmlEscaping().serializeNulls().create()
        private val network = Executors.newCachedThreadPool { Thread(it, "player-page").apply { isDaemon = true } }
        private val PAGE_FETCH = BuiltScript(listOf("987601", "\u0001", "65101")) { (id, url, port) ->
            buildPageFetchScript(id.toInt(), url, port.toInt())
        }

        /** The URL as the page's script reads its single-quoted literal. */
        private fun unescape(literal: String) = literal.replace("\\'", "'").replace("\\\\", "\\")
    }
}
