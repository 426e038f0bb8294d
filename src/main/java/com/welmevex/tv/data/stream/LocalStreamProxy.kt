package com.welmevex.tv.data.stream

import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import android.util.Base64
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Local HTTP proxy (NanoHTTPD, 127.0.0.1) that serves HLS playlists and segments
 * by fetching them through a [PageFetcher]. A GET on `/stream/...` starts a fetch
 * and blocks until the result is POSTed back to the `/push` endpoint, which
 * delivers it here. Playlists are rewritten so every URI they reference also
 * goes through this proxy.
 */
class LocalStreamProxy : NanoHTTPD("127.0.0.1", 0) {

    /**
     * Starts fetching [url]. The result is expected later at `/push?id=<id>`.
     * Invoked from a NanoHTTPD worker thread; implementations must not block.
     */
    interface PageFetcher {
        fun startFetch(id: Int, url: String)
    }

    @Volatile
    var pageFetcher: PageFetcher? = null

    private val nextId = AtomicInteger(1)
    private val pending = ConcurrentHashMap<Int, ArrayBlockingQueue<FetchResult>>()

    val port: Int get() = listeningPort

    data class FetchResult(val code: Int, val contentType: String?, val body: ByteArray)

    /** Delivered by the `/push` handler on the NanoHTTPD worker thread. */
    fun deliver(id: Int, code: Int, contentType: String?, body: ByteArray) {
        pending[id]?.offer(FetchResult(code, contentType, body))
    }

    /** Builds the localhost URL that is loaded instead of the real URL. */
    fun proxyUrlFor(realUrl: String): String {
        val path = realUrl.substringBefore('?').substringAfterLast('/').ifBlank { "stream.m3u8" }
        val enc = Base64.encodeToString(realUrl.toByteArray(Charsets.UTF_8), BASE64_FLAGS)
        return "http://127.0.0.1:$port/stream/$path?u=$enc"
    }

    override fun serve(session: IHTTPSession): Response = try {
        when {
            session.method == Method.GET && session.uri.startsWith("/stream/") ->
                handleStream(session)
            session.method == Method.POST && session.uri == "/push" ->
                handlePush(session)
            else -> cors(newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found"))
        }
    } catch (e: Exception) {
        Log.w(LOG_TAG, "Proxy serve error", e)
        cors(newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "proxy error"))
    }

    private fun handleStream(session: IHTTPSession): Response {
        val enc = session.parms["u"] ?: return cors(
            newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "missing u"))
        val realUrl = decodeUrl(enc) ?: return cors(
            newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "bad u"))
        val fetcher = pageFetcher ?: return cors(
            newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, "text/plain", "no page"))

        val id = nextId.getAndIncrement()
        val queue = ArrayBlockingQueue<FetchResult>(1)
        pending[id] = queue
        if (realUrl.substringBefore('?').endsWith(".m3u8", ignoreCase = true)) {
            Log.d(LOG_TAG, "Proxy GET #$id: ${realUrl.substringAfterLast('/').take(40)}")
        }
        try {
            fetcher.startFetch(id, realUrl)
            val result = queue.poll(FETCH_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                ?: run {
                    Log.w(LOG_TAG, "Proxy GET #$id: TIMEOUT after ${FETCH_TIMEOUT_MS}ms")
                    return cors(newFixedLengthResponse(
                    Response.Status.REQUEST_TIMEOUT, "text/plain", "page fetch timeout"))
                }

            val isPlaylist = realUrl.substringBefore('?').endsWith(".m3u8", ignoreCase = true)
            var body = if (isPlaylist && result.code == 200) {
                val text = String(result.body, Charsets.UTF_8)
                rewriteHlsPlaylistUrls(text, realUrl) { proxyUrlFor(it) }.toByteArray(Charsets.UTF_8)
            } else result.body

            // Content type by extension: playlists and .m4s segments get fixed
            // types, everything else keeps the fetched one.
            val ct = when {
                isPlaylist -> "application/vnd.apple.mpegurl"
                realUrl.substringBefore('?').endsWith(".m4s", ignoreCase = true) -> "video/iso.segment"
                else -> result.contentType ?: "application/octet-stream"
            }
            val status = Response.Status.lookup(result.code) ?: Response.Status.INTERNAL_ERROR
            return cors(newFixedLengthResponse(status, ct, ByteArrayInputStream(body), body.size.toLong()))
        } finally {
            pending.remove(id)
        }
    }

    private fun handlePush(session: IHTTPSession): Response {
        val id = session.parms["id"]?.toIntOrNull() ?: 0
        val code = session.parms["code"]?.toIntOrNull() ?: 200
        val ct = session.parms["ct"]
        val len = session.headers["content-length"]?.toIntOrNull() ?: 0
        // Read up to Content-Length bytes; keep whatever arrives if the stream ends early.
        val capped = len.coerceAtLeast(0)
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        var remaining = capped
        while (remaining > 0) {
            val n = session.inputStream.read(chunk, 0, minOf(chunk.size, remaining))
            if (n < 0) break
            out.write(chunk, 0, n)
            remaining -= n
        }
        val buf = out.toByteArray()
        deliver(id, code, ct, buf)
        if (code != 200) Log.w(LOG_TAG, "Proxy PUSH #$id: code=$code bytes=${buf.size}")
        return cors(newFixedLengthResponse(Response.Status.NO_CONTENT, "text/plain", ""))
    }

    private fun cors(r: Response): Response {
        r.addHeader("Access-Control-Allow-Origin", "*")
        r.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
        r.addHeader("Access-Control-Allow-Headers", "*")
        return r
    }

    companion object {
        private const val LOG_TAG = "Welmevex"
        /** How long a `/stream/` request waits for its `/push` result. */
        const val FETCH_TIMEOUT_MS = 30_000L
        /** URL-safe, unpadded, one line: android.util.Base64 also serves API levels below 26. */
        private const val BASE64_FLAGS = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP

        internal fun decodeUrl(enc: String): String? = try {
            String(Base64.decode(enc, BASE64_FLAGS), Charsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }
}
