/*
 * Checks whether a mirror base URL serves the expected site by fetching its root page on the IO
 * dispatcher with a browser-like User-Agent. The default client follows redirects and gives up
 * after five seconds to connect or read.
 */
package com.welmevex.tv.data.mirror

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

class HttpMirrorValidator(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5L, TimeUnit.SECONDS)
        .readTimeout(5L, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
) : MirrorValidator {
    override suspend fun isAlive(baseUrl: String): Boolean = withContext(Dispatchers.IO) {
        // Trailing slashes are collapsed to exactly one, so "a", "a/" and "a//" all become "a/".
        val root = baseUrl.trimEnd('/') + "/"
        val request = Request.Builder()
            .url(root)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36"
            )
            .get()
            .build()

        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use false
                val html = response.body?.string() ?: return@use false
                // The mirror counts as alive only if it serves the expected DataLife Engine site
                html.contains("DataLife Engine", ignoreCase = true) &&
                        html.contains("4k", ignoreCase = true)
            }
        } catch (_: Exception) {
            // Failures during the call or while reading the body, such as timeouts, report the
            // mirror as dead instead of throwing.
            false
        }
    }
}
