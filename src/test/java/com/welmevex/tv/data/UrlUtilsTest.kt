/*
 * Pins down UrlUtils string handling: the season and episode fragment, query-parameter edits that
 * keep the fragment, relative URL resolution and host extraction.
 */
package com.welmevex.tv.data

import com.welmevex.tv.data.util.UrlUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UrlUtilsTest {
    @Test
    fun seriesFragmentIsSeasonAndEpisode() {
        assertEquals(2 to 5, UrlUtils.parseSeriesFragment("https://site.example/12-a.html#s2e5"))
        assertEquals(1 to 10, UrlUtils.parseSeriesFragment("/12-a.html#S1E10"))
        // The fragment needs the leading s, in either case, and a season above zero; s0e5 and a
        // missing fragment both give null.
        assertNull(UrlUtils.parseSeriesFragment("/12-a.html#2e5"))
        assertNull(UrlUtils.parseSeriesFragment("/12-a.html#s0e5"))
        assertNull(UrlUtils.parseSeriesFragment("/12-a.html"))
    }

    @Test
    fun queryParamsAreSplitOnAmpersandAndKeepTheFragment() {
        val url = "https://p.example/v?translation=66&season=1#s1e2"
        // Replacing a parameter moves it to the end: translation=66&season=1 becomes
        // season=1&translation=7.
        assertEquals("https://p.example/v?season=1&translation=7#s1e2", UrlUtils.replaceQueryParam(url, "translation", "7"))
        assertEquals("1", UrlUtils.readQueryParam(url, "season"))
        // An empty value reads as null.
        assertNull(UrlUtils.readQueryParam("https://p.example/v?season=&x=1", "season"))
        assertEquals("https://p.example/v?translation=66#s1e2", UrlUtils.dropQueryParam(url, "season"))
        // Dropping the only parameter removes the question mark too.
        assertEquals("https://p.example/v#s1e2", UrlUtils.dropQueryParam("https://p.example/v?season=1#s1e2", "season"))
    }

    @Test
    fun relativeLinksResolveAgainstABaseWithOrWithoutSlash() {
        assertEquals("https://site.example/12-a.html", UrlUtils.resolveUrl("/12-a.html", "https://site.example/"))
        assertEquals("https://site.example/12-a.html", UrlUtils.resolveUrl("12-a.html", "https://site.example"))
        assertEquals("site.example", UrlUtils.host("https://www.site.example/x"))
    }
}
