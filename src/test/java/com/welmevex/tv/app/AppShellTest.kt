package com.welmevex.tv.app

import androidx.test.core.app.ApplicationProvider
import com.welmevex.stubs.account.AccountServerStandIn
import com.welmevex.tv.data.mirror.SharedPrefsMirrorCache
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The whole app from its start (AppStart: MainActivity with the stand-ins on loopback). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PlayerPageShadow::class])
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

    /** The player's texts; its controls hidden, UP shows them, as on a remote. */
    private fun playerTexts(): List<String> {
        if (app.texts().isEmpty()) app.step("UP", settle = false)
        return app.texts()
    }

    private fun assertPlayerShows(text: String) =
        assertTrue("\"$text\" in ${app.texts()}", app.waitFor { playerTexts().any { text in it } })

    /** The player's time display ("0:12 / 6:00") as seconds played, once the duration is known. */
    private fun played(): Int? = playerTexts().firstNotNullOfOrNull { Regex("(\\d+):(\\d\\d) / (?!0:00)").find(it) }
        ?.let { it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }

    /** Waits until the player shows at least [seconds] played; returns what it showed. */
    private fun playedAtLeast(seconds: Int): Int {
        var shown = -1
        assertTrue("$seconds s played in ${app.texts()}", app.waitFor { (played() ?: -1).also { shown = it } >= seconds })
        return shown
    }

    /**
     * OK on the details' Смотреть: the pre-play dialog (translation, quality) opens once the player
     * page is read, and its Смотреть starts the player; before that Смотреть starts it at once.
     */
    private fun watch() {
        assertShows("> Смотреть")
        app.step("OK", settle = false)
        app.waitFor { app.texts().any { "Перевод" in it || " / " in it } }
        if (app.texts().any { "Перевод" in it }) {
            // The dialog's own Смотреть (the last one shown) takes the focus a frame after it opens.
            assertTrue(app.waitFor { app.texts().lastOrNull { "Смотреть" in it }?.startsWith("> ") == true })
            app.step("OK", settle = false)
        }
    }

    /** Opens Северный ветер, focused in the catalog, and plays it until [seconds] have played; returns the time shown. */
    private fun playTheMovie(seconds: Int): Int {
        assertShows("> Северный ветер")
        app.step("OK")
        watch()
        return playedAtLeast(seconds)
    }

    @Test
    fun paidUserPlaysAMovieThenResumesItFromHistory() {
        start(paid = true)
        val played = playTheMovie(60)
        app.screenshot()
        // BACK saves the position and leaves the player for the details, then the catalog.
        app.step("BACK")
        assertShows("Описание")
        app.step("BACK")
        for (press in 1..3) if (app.texts().none { it == "> Каталог" }) app.step("LEFT")
        repeat(3) { app.step("DOWN") }
        assertShows("> История")
        app.step("OK")
        assertShows("Продолжить просмотр")
        assertShows("> Северный ветер")
        app.step("OK")
        assertTrue(app.texts().toString(), app.waitFor { app.texts().any { Regex("(> )?[1-9]\\d*%").matches(it) } })
        watch()
        assertTrue("resumed at $played s or later", playedAtLeast(0) >= played)
    }

    /**
     * From the player's Episodes menu, [key] from the playing episode of season 1 to [episode],
     * which OK plays. OK gives the controls the focus, DOWN takes it to Pause, Episodes lies two to
     * the right; the menu focuses the playing episode once its row is laid out.
     */
    private fun pickEpisode(playing: Int, key: String, episode: Int) {
        playerTexts()
        app.step("OK", settle = false)
        app.step("DOWN", settle = false)
        assertShows("> Pause")
        repeat(2) { app.step("RIGHT", settle = false) }
        assertShows("> Episodes")
        app.step("OK", settle = false)
        app.settle()
        assertShows("> Сезон 1, серия $playing")
        app.step(key, settle = false)
        assertShows("> Сезон 1, серия $episode")
        app.step("OK", settle = false)
        assertPlayerShows("Сезон 1 · Серия $episode")
    }

    @Test
    fun paidUserMovesToTheSeriesNextEpisodeFromTheEpisodesMenu() {
        start(paid = true)
        repeat(2) { app.step("RIGHT") }
        assertShows("> Долгая дорога")
        app.step("OK")
        watch()
        assertPlayerShows("Сезон 1 · Серия 1")
        val played = playedAtLeast(10)
        pickEpisode(1, "RIGHT", 2)
        // The series' mark (the episode picked) reaches the account library.
        fun picked() = app.account.library.records(AccountServerStandIn.USER_ID)["selection|dle:i:201"]?.optInt("episode")
        assertTrue(app.waitFor { picked() == 2 })
        // Back to episode 1 from the menu: its position was saved under its own key, and it resumes there.
        pickEpisode(2, "LEFT", 1)
        assertTrue("resumed at $played s or later", playedAtLeast(0) >= played)
    }

    @Test
    fun detailsComeBackAfterTheSystemEndsTheProcess() {
        start(paid = true)
        assertShows("> Северный ветер")
        app.step("OK")
        assertShows("Смотритель маяка")
        app.step("restart")
        assertShows("Смотритель маяка")
        assertShows("> Смотреть")
    }

    @Test
    fun playbackComesBackNearItsPositionAfterTheSystemEndsTheProcess() {
        start(paid = true)
        val played = playTheMovie(30)
        app.step("restart", settle = false)
        // The restored player loads the title again and plays on from the saved position.
        val resumed = playedAtLeast(0)
        assertTrue("resumed at $resumed s after $played s", resumed in played..played + 15)
        assertPlayerShows("Северный ветер")
        app.step("BACK")
        assertShows("Смотритель маяка")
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
