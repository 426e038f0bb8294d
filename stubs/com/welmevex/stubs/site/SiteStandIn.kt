// Stand-in for the movie site and the pages the app reads around it (not part of the app): a small
// NanoHTTPD server on 127.0.0.1 (plain http, a free port) that computes every page from the made-up
// catalog in catalog.json next to this file and from the request. It serves the home page, category
// pages with paging (past the last page: 404, as the site does), search results, details pages (a
// "registered users only" notice for registeredOnly films), player pages with the balancer's fileList
// (movie, or series with its seasons) and the KP id, master/media HLS playlists of the film's running
// time with MPEG-TS segments of H.264 video made here (key frames only, no picture data),
// a Telegram channel preview page naming a mirror, rating XML by KP id, and poster images. Started with
// namedHosts, it also answers over https on 127.0.0.1:443 (StubTls) for the fixed hosts the app names
// (mirrors, Telegram channel, ratings), which the name-service file points at this machine; a host in
// downHosts answers 503, as a mirror that is down.
// Use: val site = SiteStandIn().start(); site.baseUrl; site.url("/path"); site.stop().
package com.welmevex.stubs.site

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.welmevex.stubs.tls.StubTls
import com.welmevex.tv.data.model.Category
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** [announcedMirror]: the mirror the Telegram page names (default: this server). */
class SiteStandIn(private val announcedMirror: String? = null) {
    private class Voice(val id: Int, val name: String, val uhd: Boolean)
    private class Film(
        val id: Int, val slug: String, val minutes: Int, val title: String, val categories: List<String>, val year: Int,
        val quality: String, val uhd: Boolean, val siteRating: String?, val description: String,
        val kpId: Int?, val kp: Double?, val kpVotes: Int?, val imdb: Double?, val registeredOnly: Boolean,
        val translations: List<Voice>, val seasons: Map<String, Int>?,
    ) {
        val path get() = "/$id-$slug.html"
    }
    private class Catalog(val pageSize: Int, val movies: List<Film>)

    private val catalog: Catalog = SiteStandIn::class.java.getResourceAsStream("catalog.json")!!
        .reader(Charsets.UTF_8).use { Gson().fromJson(it, Catalog::class.java) }
    private val json = GsonBuilder().disableHtmlEscaping().create()

    private inner class Listener(port: Int) : NanoHTTPD("127.0.0.1", port) {
        override fun serve(session: IHTTPSession): Response = route(session)
    }

    private val server = Listener(0)
    private var named: Listener? = null

    /** Hosts (as the request names them) that answer 503. */
    @Volatile var downHosts: Set<String> = emptySet()

    fun start(namedHosts: Boolean = false): SiteStandIn = apply {
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
        if (namedHosts) {
            StubTls.trustInThisJvm()
            named = Listener(443).apply { makeSecure(StubTls.serverSocketFactory(), null) }
                .also { it.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }
        }
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.listeningPort}"

    fun url(path: String): String = baseUrl + path

    fun stop() {
        server.stop()
        named?.stop()
    }

    private fun route(session: IHTTPSession): Response {
        if (session.headers["host"].orEmpty().substringBefore(':') in downHosts) {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, "text/plain", "down")
        }
        val uri = session.uri
        val query = session.parameters.mapValues { it.value.firstOrNull().orEmpty() }
        Category.entries.firstOrNull { uri == it.path || uri.startsWith(it.path + "page/") }?.let { category ->
            val page = if (uri == category.path) 1 else Regex("page/(\\d+)/?").find(uri)?.groupValues?.get(1)?.toInt() ?: 0
            return categoryPage(category, page)
        }
        Regex("/(\\d+)-[^/]*\\.html").matchEntire(uri)?.let { m -> return film(m)?.let(::detailsPage) ?: notFound() }
        Regex("/player/(\\d+)/?").matchEntire(uri)?.let { m -> return film(m)?.let { playerPage(it, query) } ?: notFound() }
        Regex("/hls/(\\d+)/(.+)").matchEntire(uri)?.let { m -> return film(m)?.let { hls(it, m.groupValues[2]) } ?: notFound() }
        Regex("/posters/(\\d+)\\.png").matchEntire(uri)?.let { m -> return film(m)?.let(::poster) ?: notFound() }
        Regex("/(\\d+)\\.xml").matchEntire(uri)?.let { m -> return ratingXml(m.groupValues[1].toInt()) }
        Regex("/s/([\\w-]+)").matchEntire(uri)?.let { m -> return telegramPage(m.groupValues[1]) }
        return when {
            uri == "/" -> html(page("Фильмы и сериалы в 4K", cards(byCategory(Category.NEW).take(catalog.pageSize))))
            uri == "/index.php" && query["do"] == "search" -> searchPage(query["story"].orEmpty())
            else -> notFound()
        }
    }

    private fun film(match: MatchResult): Film? = catalog.movies.firstOrNull { it.id == match.groupValues[1].toInt() }

    private fun byCategory(category: Category) = catalog.movies.filter { category.name in it.categories }

    private fun categoryPage(category: Category, page: Int): Response {
        val films = byCategory(category).drop((page - 1) * catalog.pageSize).take(catalog.pageSize)
        if (page < 1 || (page > 1 && films.isEmpty())) return notFound()
        return html(page(category.name, cards(films)))
    }

    private fun cards(films: List<Film>) = films.joinToString("\n") { film ->
        """<div class="krat123"><a class="krat123-poster" href="${film.path}"><img src="/posters/${film.id}.png" alt="${esc(film.title)}"></a>""" +
            """<div class="krat123-title">${esc(film.title)}</div>${if (film.uhd) "<div class=\"uhd\">4K</div>" else ""}</div>"""
    }

    private fun searchPage(story: String): Response {
        val hits = catalog.movies.filter { story.isNotBlank() && it.title.contains(story.trim(), ignoreCase = true) }
        val body = hits.joinToString("\n") { film ->
            """<a class="sres-wrap" href="${film.path}"><div class="sres-img"><img src="/posters/${film.id}.png" alt="${esc(film.title)}"></div>""" +
                """<div class="sres-title">${esc(film.title)}</div></a>"""
        }.ifEmpty { "<div class=\"berrors\">К сожалению, поиск по сайту не дал никаких результатов.</div>" }
        return html(page("Поиск: ${esc(story)}", body))
    }

    private fun detailsPage(film: Film): Response {
        if (film.registeredOnly) {
            return html(page(film.title, "<h1 id=\"s-title\">${esc(film.title)}</h1><div class=\"berrors\">Уважаемый посетитель, " +
                "Вы зашли на сайт как незарегистрированный пользователь. Гости не имеют доступа для просмотра статей из данного раздела.</div>"))
        }
        val voices = film.translations.joinToString(", ") {
            """<a data-translation="${it.id}" href="/player/${film.id}/?translation=${it.id}">${esc(it.name)}</a>"""
        }
        return html(page(film.title, """
            <h1 id="s-title">${esc(film.title)}</h1>
            <div class="poln-poster"><img src="/posters/${film.id}.png" alt="${esc(film.title)}"></div>
            <div id="s-desc">${esc(film.description)}</div>
            <ul class="poln-info"><li><span>Год:</span> ${film.year}</li><li><span>Качество:</span> ${esc(film.quality)}</li><li><span>Перевод:</span> $voices</li></ul>
            <div class="poln-play"><iframe src="/player/${film.id}/" allowfullscreen></iframe></div>
            ${film.siteRating?.let { "<div class=\"frate2\"><div class=\"frate2-count\">$it</div></div>" }.orEmpty()}
        """.trimIndent()))
    }

    /** The balancer page: fileList for the requested translation (and season/episode of a series). */
    private fun playerPage(film: Film, query: Map<String, String>): Response {
        val voice = film.translations.firstOrNull { it.id.toString() == query["translation"] } ?: film.translations.first()
        val voices = film.translations.associate { "t${it.id}" to mapOf("translation" to it.name, "id_translation" to it.id, "uhd" to if (it.uhd) 1 else 0) }
        val active = linkedMapOf<String, Any>("id" to film.id, "translation" to voice.name, "id_translation" to voice.id)
        val fileList = linkedMapOf<String, Any>("type" to if (film.seasons == null) "movie" else "serial", "active" to active)
        if (film.seasons == null) {
            fileList["all"] = voices
        } else {
            active["seasons"] = query["season"]?.toIntOrNull() ?: 1
            active["episode"] = query["episode"]?.toIntOrNull() ?: 1
            fileList["all"] = film.seasons.mapValues { (_, count) -> (1..count).associate { it.toString() to voices } }
        }
        val script = "var fileList = JSON.parse('" + json.toJson(fileList).replace("\\", "\\\\").replace("'", "\\'") + "');\n" +
            "var kinopoisk = {\"[kp]\":\"${film.kpId ?: 0}\"};\nvar hls = \"/hls/${film.id}/master.m3u8\";"
        return html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><div id=\"player\"></div><script>$script</script></body></html>")
    }

    private fun hls(film: Film, rest: String): Response {
        val heights = if (film.uhd) listOf(2160, 1080, 720) else listOf(1080, 720)
        val text = when {
            rest == "master.m3u8" -> buildString {
                append("#EXTM3U\n#EXT-X-VERSION:3\n")
                film.translations.forEachIndexed { i, voice ->
                    append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",NAME=\"${voice.name}\",LANGUAGE=\"ru\",DEFAULT=${if (i == 0) "YES" else "NO"},URI=\"audio/${voice.id}.m3u8\"\n")
                }
                heights.forEach { h ->
                    append("#EXT-X-STREAM-INF:BANDWIDTH=${h * 5_000},RESOLUTION=${h * 16 / 9}x$h,AUDIO=\"audio\"\n$h/index.m3u8\n")
                }
            }
            rest.endsWith(".m3u8") -> buildString {
                append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEGMENT_SECONDS\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
                repeat(film.minutes * 60 / SEGMENT_SECONDS) { append("#EXTINF:$SEGMENT_SECONDS.0,\nseg$it.ts\n") }
                append("#EXT-X-ENDLIST\n")
            }
            else -> {
                val m = Regex("(\\d+)/seg(\\d+)\\.ts").matchEntire(rest) ?: return notFound()
                val height = m.groupValues[1].toInt().takeIf { it in heights } ?: return notFound()
                return cors(bytes("video/mp2t", segment(m.groupValues[2].toInt(), height * 16 / 9, height)))
            }
        }
        return cors(NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", text))
    }

    /**
     * Segment [index] as MPEG-TS: PAT, PMT naming one H.264 stream, then one PES a frame, each
     * frame an access unit delimiter, SPS and PPS for [width]x[height] and an IDR slice with no
     * picture data, timed from the segment's start.
     */
    private fun segment(index: Int, width: Int, height: Int): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(tsPacket(0, section(0x00, byteArrayOf(0x00, 0x01, (0xE0 or (PMT_PID shr 8)).toByte(), PMT_PID.toByte()))))
        out.write(tsPacket(PMT_PID, section(0x02, byteArrayOf((0xE0 or (VIDEO_PID shr 8)).toByte(), VIDEO_PID.toByte(), 0xF0.toByte(), 0x00,
            0x1B, (0xE0 or (VIDEO_PID shr 8)).toByte(), VIDEO_PID.toByte(), 0xF0.toByte(), 0x00))))
        val mbs = (height + 15) / 16
        val sps = Bits().apply {
            bits(0x42C028, 24) // Baseline profile, level 4.0
            ue(0); ue(0); ue(2); ue(1); bits(0, 1)
            ue(width / 16 - 1); ue(mbs - 1); bits(1, 1); bits(1, 1)
            if (mbs * 16 != height) { bits(1, 1); ue(0); ue(0); ue(0); ue((mbs * 16 - height) / 2) } else bits(0, 1)
            bits(0, 1)
        }.nal(0x67)
        val pps = Bits().apply { ue(0); ue(0); bits(0, 2); ue(0); ue(0); ue(0); bits(0, 3); ue(0); ue(0); ue(0); bits(4, 3) }.nal(0x68)
        val idr = Bits().apply { ue(0); ue(7); ue(0); bits(0, 4); ue(0); bits(0, 2); ue(0); ue(1) }.nal(0x65)
        val frame = byteArrayOf(0, 0, 0, 1, 0x09, 0xF0.toByte()) + sps + pps + idr
        repeat(SEGMENT_SECONDS * FRAMES_PER_SECOND) { f ->
            val pts = PTS_START + (index.toLong() * SEGMENT_SECONDS * FRAMES_PER_SECOND + f) * 90_000 / FRAMES_PER_SECOND
            val header = byteArrayOf(0, 0, 1, 0xE0.toByte(), 0, (8 + frame.size).toByte(), 0x80.toByte(), 0x80.toByte(), 5,
                (0x21 or ((pts shr 29) and 0x0E).toInt()).toByte(), (pts shr 22).toByte(), (((pts shr 14) and 0xFE) or 1).toByte(),
                (pts shr 7).toByte(), (((pts shl 1) and 0xFE) or 1).toByte())
            out.write(tsPacket(VIDEO_PID, header + frame))
        }
        return out.toByteArray()
    }

    /** An H.264 bit string written most significant bit first, with Exp-Golomb numbers. */
    private class Bits {
        private val bits = StringBuilder()
        fun bits(value: Int, count: Int) { for (i in count - 1 downTo 0) bits.append((value shr i) and 1) }
        fun ue(value: Int) { val code = Integer.toBinaryString(value + 1); bits.append("0".repeat(code.length - 1)).append(code) }
        /** The NAL unit with [header], its stop bit and the emulation prevention bytes. */
        fun nal(header: Int): ByteArray {
            bits.append('1')
            while (bits.length % 8 != 0) bits.append('0')
            val out = ByteArrayOutputStream().apply { write(byteArrayOf(0, 0, 0, 1, header.toByte())) }
            var zeros = 0
            bits.chunked(8).map { it.toInt(2) }.forEach { b ->
                if (zeros >= 2 && b <= 3) { out.write(3); zeros = 0 }
                out.write(b)
                zeros = if (b == 0) zeros + 1 else 0
            }
            return out.toByteArray()
        }
    }

    /** A PSI section (PAT or PMT of program 1) with its CRC, after a zero pointer field. */
    private fun section(tableId: Int, body: ByteArray): ByteArray {
        val length = 5 + body.size + 4
        val head = byteArrayOf(tableId.toByte(), (0xB0 or (length shr 8)).toByte(), length.toByte(), 0x00, 0x01, 0xC1.toByte(), 0, 0) + body
        var crc = -1
        head.forEach { b ->
            crc = crc xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return byteArrayOf(0) + head + byteArrayOf((crc shr 24).toByte(), (crc shr 16).toByte(), (crc shr 8).toByte(), crc.toByte())
    }

    /** One 188-byte packet starting a payload on [pid], padded by its adaptation field. */
    private fun tsPacket(pid: Int, payload: ByteArray): ByteArray {
        val stuffing = 184 - payload.size
        val head = byteArrayOf(0x47, (0x40 or (pid shr 8)).toByte(), pid.toByte(), (if (stuffing > 0) 0x30 else 0x10).toByte())
        val adaptation = when (stuffing) {
            0 -> ByteArray(0)
            1 -> byteArrayOf(0)
            else -> byteArrayOf((stuffing - 1).toByte(), 0) + ByteArray(stuffing - 2) { 0xFF.toByte() }
        }
        return head + adaptation + payload
    }

    /**
     * Every poster is a 60x90 PNG of one flat colour, with its hue taken from the film id (id 1
     * gives hue 0.137, id 8 gives 0.096 after the wrap), whereas the real site serves each film's
     * own poster artwork.
     */
    private fun poster(film: Film): Response {
        val image = BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(Color.HSBtoRGB(film.id * 0.137f % 1f, 0.5f, 0.8f)); fillRect(0, 0, 60, 90); dispose() }
        return bytes("image/png", ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
    }

    private fun ratingXml(kpId: Int): Response {
        val film = catalog.movies.firstOrNull { it.kpId == kpId && it.kp != null } ?: return notFound()
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/xml",
            "<rating><kp_rating num_vote=\"${film.kpVotes ?: 0}\">${film.kp}</kp_rating><imdb_rating>${film.imdb ?: 0.0}</imdb_rating></rating>")
    }

    /**
     * The channel name only fills the page title: every channel gets the same posts naming
     * announcedMirror (or this server), whereas a real Telegram channel preview page shows that
     * channel's own posts.
     */
    private fun telegramPage(channel: String): Response {
        val mirror = announcedMirror ?: baseUrl
        return html(page("@$channel", """
            <div class="tgme_channel_info_description">Актуальное зеркало: <a href="$mirror">$mirror</a></div>
            <div class="tgme_widget_message_text">Старый адрес больше не работает.</div>
            <div class="tgme_widget_message_text">Новое зеркало: $mirror</div>
        """.trimIndent()))
    }

    private fun page(title: String, body: String) = """
        <!DOCTYPE html><html><head><meta charset="utf-8"><meta name="generator" content="DataLife Engine">
        <title>${esc(title)}</title></head><body>
        $body
        </body></html>
    """.trimIndent()

    private fun html(text: String): Response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", text)

    private fun bytes(mime: String, data: ByteArray): Response =
        NanoHTTPD.newFixedLengthResponse(Response.Status.OK, mime, ByteArrayInputStream(data), data.size.toLong())

    private fun cors(response: Response) = response.apply { addHeader("Access-Control-Allow-Origin", "*") }

    private fun notFound(): Response = NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html; charset=utf-8", page("404", "Страница не найдена"))

    private companion object {
        const val SEGMENT_SECONDS = 4
        const val FRAMES_PER_SECOND = 2
        const val PMT_PID = 0x1000
        const val VIDEO_PID = 0x100
        const val PTS_START = 900_000L
    }

    private fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
