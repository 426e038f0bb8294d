package com.welmevex.tv.app

import androidx.test.core.app.ApplicationProvider
import com.welmevex.tv.data.mirror.SharedPrefsMirrorCache
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The whole app from its start (AppStart: MainActivity with the stand-ins on loopback). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppShellTest {
    private lateinit var app: AppStart

    @After
    fun close() = app.close()

    private fun start(touch: Boolean = false, paid: Boolean = false, deadMirror: Boolean = false): AppStart {
        app = AppStart(touch, File("target/screenshots/AppShellTest"), deadMirror)
        if (paid) {
            val now = System.currentTimeMillis() / 1000
            app.signedIn().account.setEntitlementActive(now - 60, now + 86_400)
        }
        return app.launch()
    }

    private fun assertShows(text: String) {
        val ok = app.waitForText(text)
        assertTrue("\"$text\" in ${app.texts()}", ok)
    }

    @Test
    fun signedOutUserSignsInFromSettingsAndMeetsTheEntitlementGate() {
        start()
        assertShows("> Войти через Telegram")
        app.step("OK")
        // The stand-in authorizes the code on a later poll; the account is unpaid.
        assertShows("Активного доступа сейчас нет.")
        // The remote reaches the gate's buttons: the first press focuses the retry, OK asks again.
        app.step("DOWN")
        assertShows("> Повторить проверку")
        fun checks() = app.account.requests.count { it == "GET /v1/entitlements" }
        val before = checks()
        app.step("OK")
        assertTrue(app.waitFor { checks() > before })
        app.step("DOWN")
        assertShows("> Аккаунт")
        app.step("OK")
        assertShows("Зритель")
    }

    @Test
    fun paidUserBrowsesTheCatalogMovesAlongTheRailAndIsAskedBeforeExit() {
        start(paid = true)
        assertShows("Северный ветер")
        // The rail takes the focus on LEFT, moves on DOWN/UP and opens a tab on OK. The search field
        // keeps LEFT for its cursor: BACK leaves Search for the catalog.
        fun rail(from: String, moves: List<String>, tab: String, shown: String) {
            for (press in 1..3) if (app.texts().none { it == "> $from" }) app.step("LEFT")
            assertShows("> $from")
            moves.forEach(app::step)
            assertShows("> $tab")
            app.step("OK")
            assertShows(shown)
        }
        rail("Каталог", listOf("DOWN"), "Поиск", "Фильм или сериал")
        app.step("BACK")
        assertShows("Северный ветер")
        rail("Каталог", listOf("DOWN", "DOWN"), "Избранное", "В избранном пока ничего нет")
        rail("Избранное", listOf("DOWN"), "История", "История просмотра пуста")
        rail("История", listOf("DOWN"), "Настройки", "Версия приложения")
        rail("Настройки", List(4) { "UP" }, "Каталог", "Северный ветер")
        app.step("BACK")
        assertShows("Выйти из приложения?")
        app.step("BACK")
        assertEquals(false, app.texts().any { "Выйти из приложения?" in it })
        app.screenshot()
    }

    @Test
    fun signedInUserLogsOutFromSettingsAfterConfirmation() {
        start(touch = true, paid = true)
        assertShows("Северный ветер")
        app.step("tap:Настройки")
        assertShows("Test device")
        app.step("tap:Выйти")
        assertShows("Выйти из аккаунта?")
        app.step("tap:Выйти")
        assertShows("Войти через Telegram")
        assertTrue(app.account.requests.toString(), "POST /v1/auth/logout" in app.account.requests)
    }

    @Test
    fun guestDeniedTitleOpensWithTheAccountServersDetails() {
        start(touch = true, paid = true)
        app.step("tap:Фильмы")
        app.step("tap:Показать еще")
        app.step("tap:Закрытый показ")
        assertShows("Фильм, который сайт показывает только зарегистрированным.")
    }

    @Test
    fun detailsShowTheKinopoiskRatingFromTheRatingHost() {
        start(touch = true, paid = true)
        app.step("tap:Северный ветер")
        // The site's own rating is 7,5; the rating host's XML says 7.394.
        assertShows("★ 7.4")
    }

    @Test
    fun deadCachedMirrorGivesWayToTheMirrorTheChannelNames() {
        start(touch = true, paid = true, deadMirror = true)
        val mirrors = SharedPrefsMirrorCache(ApplicationProvider.getApplicationContext())
        assertTrue(app.waitFor { mirrors.get() == "https://${AppStart.ANNOUNCED_MIRROR_HOST}" })
        // A catalog request that went to the dead mirror first is retried on the mirror found.
        if (app.waitFor(3_000) { app.texts().any { it == "Повторить" } }) app.step("tap:Повторить")
        assertShows("Северный ветер")
    }

    @Test
    fun paidUserMovesDownToTheNextShelfAndBackUp() {
        start(paid = true)
        assertShows("> Северный ветер")
        app.step("RIGHT")
        assertShows("> Лиса и луна")
        // DOWN lands on the card below, in "Фильмы", and the focus there loads that row's next page.
        app.step("DOWN")
        assertShows("> Тихая гавань")
        assertShows("Закрытый показ")
        app.step("UP")
        assertShows("> Лиса и луна")
    }

    @Test
    fun touchUserNavigatesWithTheBottomBar() {
        start(touch = true, paid = true)
        assertShows("Северный ветер")
        app.step("tap:Избранное")
        assertShows("В избранном пока ничего нет")
        app.step("tap:Каталог")
        assertShows("Северный ветер")
    }
}
