/*
 * Checks that LocalStreamProxy serves an HLS playlist it does not fetch itself. A request to the
 * proxy URL makes the proxy ask its PageFetcher to load the real URL. The fetched bytes are POSTed
 * back to the proxy's /push endpoint under the same id. The proxy then answers the waiting request
 * with the playlist rewritten so its URIs point back through the proxy.
 */
package com.welmevex.tv.player

import com.welmevex.tv.data.stream.LocalStreamProxy
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocalStreamProxyTest {
    private val proxy = LocalStreamProxy()
    private val http = OkHttpClient()
    /**
     * Pushes run on their own thread, so startFetch returns at once while the test thread waits
     * for the stream response.
     */
    private val pusher = Executors.newSingleThreadExecutor()

    @After
    fun tearDown() {
        proxy.stop()
        pusher.shutdownNow()
    }

    @Test
    fun servesPushedPlaylistWithItsUrisThroughTheProxy() {
        val master = "#EXTM3U\n" +
            "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"ru\",URI=\"audio/ru.m3u8\"\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720,AUDIO=\"a\"\n" +
            "720/index.m3u8\n"
        proxy.start()
        val fetched = mutableListOf<String>()
        // What the page script does for each /stream request: fetch the URL, POST the bytes to /push.
        proxy.pageFetcher = object : LocalStreamProxy.PageFetcher {
            override fun startFetch(id: Int, url: String) {
                fetched += url
                pusher.execute {
                    // The push reuses the fetch id and passes status 200 and the content type as
                    // query parameters, with the playlist as the body.
                    val push = Request.Builder()
                        .url("http://127.0.0.1:${proxy.port}/push?id=$id&code=200&ct=application%2Fx-mpegurl")
                        .post(master.toRequestBody("application/octet-stream".toMediaType()))
                        .build()
                    http.newCall(push).execute().close()
                }
            }
        }

        val body = http.newCall(Request.Builder().url(proxy.proxyUrlFor("https://cdn.test/hls/master.m3u8")).build())
            .execute().use { it.body!!.string() }

        // The proxy must ask the fetcher exactly once, for the original URL.
        assertEquals(listOf("https://cdn.test/hls/master.m3u8"), fetched)
        val lines = body.lines()
        // Relative URIs are resolved against the original playlist URL before wrapping, so
        // 720/index.m3u8 becomes the proxy URL for the hls/720/index.m3u8 address.
        assertEquals(proxy.proxyUrlFor("https://cdn.test/hls/720/index.m3u8"), lines[3])
        assertTrue(lines[1], lines[1].endsWith("URI=\"${proxy.proxyUrlFor("https://cdn.test/hls/audio/ru.m3u8")}\""))
        // Proxy URLs keep the file name in the path and carry the real URL in the u parameter.
        assertTrue(lines[3].startsWith("http://127.0.0.1:${proxy.port}/stream/index.m3u8?u="))
    }
}
