/*
 * Robolectric Compose tests for the favorites and history screens, each backed by a
 * SharedPreferences store built on the application context. Each test renders one screen inside
 * Kin4ikTheme, clicks controls by their visible text, and then checks both what is on screen and
 * what the store holds. The favorites test adds an item to the store only after the screen is
 * composed. The history test requires that clearing takes effect only after the confirm button is
 * pressed.
 */
package com.welmevex.tv.ui.library

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.welmevex.tv.data.library.MediaRef
import com.welmevex.tv.data.library.SharedPrefsContinueWatchingStore
import com.welmevex.tv.data.library.SharedPrefsFavoritesStore
import com.welmevex.tv.ui.withComposeActivity
import com.welmevex.tv.ui.theme.Kin4ikTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LibraryScreensTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComposeActivity(compose)

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val film = MediaRef("/101-severnyi-veter.html", "Северный ветер")

    @Test
    fun favoriteAddedInTheStoreShowsInTheGrid() {
        val store = SharedPrefsFavoritesStore(context)
        var toCatalog = 0
        // The counter records calls to onNavigateCatalog, and the assertion below expects exactly
        // one call for the single click.
        compose.setContent { Kin4ikTheme { FavoritesScreen(store, { null }, {}, onNavigateCatalog = { toCatalog++ }) } }
        compose.onNodeWithText("Перейти в каталог").performClick()
        assertEquals(1, toCatalog)
        // The add runs on the UI thread after composition has settled, so the title can only
        // appear if the screen observes the store rather than reading it once.
        compose.runOnIdle { store.add(film) }
        compose.onNodeWithText("Северный ветер").assertExists()
    }

    @Test
    fun clearingHistoryAfterConfirmationEmptiesTheGrid() {
        val store = SharedPrefsContinueWatchingStore(context)
        // The entry is written before setContent, 60 000 of 120 000 ms watched, so the grid starts
        // out with it.
        store.upsert(film, positionMs = 60_000, durationMs = 120_000)
        compose.setContent { Kin4ikTheme { HistoryScreen(store, { null }, {}) } }
        compose.onNodeWithText("Очистить историю").performClick()
        // Cancelling the dialog must leave the entry in place, which the next line checks.
        compose.onNodeWithText("Отмена").performClick()
        compose.onNodeWithText("Северный ветер").assertExists()
        compose.onNodeWithText("Очистить историю").performClick()
        compose.onNodeWithText("Очистить").performClick()
        compose.onNodeWithText("История просмотра пуста").assertExists()
        // The store itself must be empty, not just the grid.
        assertEquals(emptyList<Any>(), store.list())
    }
}
