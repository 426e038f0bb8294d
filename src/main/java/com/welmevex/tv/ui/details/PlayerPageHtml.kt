/*
 * Downloads a player page's HTML with OkHttp, sending a desktop-browser User-Agent and a Referer
 * built from the page URL and the client's base URL. Any failed status or thrown exception is
 * logged and returned as an empty string.
 */
package com.welmevex.tv.ui.details

import android.util.Log

import com.welmevex.tv.data.client.WelmevexClient
import com.welmevex.tv.data.util.UrlUtils

import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun fetchPlayerPageHtml(
    url: String,
    pageUrl: String,
    client: WelmevexClient,
    okHttpClient: OkHttpClient,
): String {
    return try {
        val request = Request.Builder()
            .url(url)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36",
            )
            .header("Referer", UrlUtils.balancerReferer(pageUrl, client.baseUrl))
            .build()
        // execute() blocks the calling thread, and use closes the response on every path.
        okHttpClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) {
                Log.w("Welmevex", "Player page HTTP ${resp.code} for $url (озвучки/серии не прочитаны)")
            }
            // A missing body also yields an empty string.
            if (resp.isSuccessful) resp.body?.string().orEmpty() else ""
        }
    } catch (e: Exception) {
        Log.w("Welmevex", "Player page fetch failed: ${e.javaClass.simpleName}: ${e.message} url=$url")
        ""
    }
}
