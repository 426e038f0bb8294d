package com.welmevex.tv.siteaccess

import com.welmevex.tv.account.AccountStandInFixture
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountSiteAccessDetailsTest {
    private val fixture = AccountStandInFixture()

    @After
    fun tearDown() = fixture.server.stop()

    @Test
    fun detailsNeedAPaidAccountAndCarryTheTranslationIds() = runBlocking<Unit> {
        fixture.signIn()
        fixture.server.siteDetails = { _, path ->
            JSONObject().put("title", "Фильм $path").put("description", "").put("posterUrl", "")
                .put("translations", JSONArray().put(JSONObject().put("name", "Дубляж").put("id", "66")))
        }
        val provider = AccountSiteAccessDetailsProvider(fixture.repository())

        val unpaid = runCatching { provider.getMovieDetails("04.4k-film.lol", "/2861-film.html") }
        assertTrue(unpaid.exceptionOrNull() is SiteAccessFailure.EntitlementRequired)

        val now = System.currentTimeMillis() / 1000
        fixture.server.setEntitlementActive(now - 60, now + 3_600)
        val details = provider.getMovieDetails("04.4k-film.lol", "/2861-film.html")
        assertEquals("Фильм /2861-film.html", details.title)
        assertEquals("66", details.translations.single().id)
    }
}
