/*
 * Checks that movie details fetched through the account-backed provider are refused with
 * EntitlementRequired while the signed-in account has no paid window, and come through with their
 * title and translation ids once the account server reports an active one.
 */
package com.welmevex.tv.siteaccess

import com.welmevex.tv.account.AccountStandInFixture
import kotlinx.coroutines.runBlocking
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
        val provider = AccountSiteAccessDetailsProvider(fixture.repository())

        val unpaid = runCatching { provider.getMovieDetails("04.4k-film.lol", "/101-severnyi-veter.html") }
        assertTrue(unpaid.exceptionOrNull() is SiteAccessFailure.EntitlementRequired)

        val now = System.currentTimeMillis() / 1000
        // A window that opened a minute ago and closes in an hour, in epoch seconds, so the same
        // request now passes.
        fixture.server.setEntitlementActive(now - 60, now + 3_600)
        val details = provider.getMovieDetails("04.4k-film.lol", "/101-severnyi-veter.html")
        assertEquals("Северный ветер", details.title)
        assertEquals(listOf("66", "12"), details.translations.map { it.id })
    }
}
