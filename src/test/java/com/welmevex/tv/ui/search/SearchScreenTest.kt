package com.welmevex.tv.ui.search

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import com.welmevex.stubs.site.SiteStandIn
import com.welmevex.tv.data.client.SessionCookieJar
import com.welmevex.tv.data.client.WelmevexClient
import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.data.search.SharedPrefsSearchHistoryStore
import com.welmevex.tv.ui.hostedIn
import com.welmevex.tv.ui.theme.Kin4ikTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SearchScreenTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = hostedIn(compose)

    private val site = SiteStandIn().start()
    private val history = SharedPrefsSearchHistoryStore(ApplicationProvider.getApplicationContext())
    private val opened = mutableListOf<Movie>()

    @After
    fun stop() = site.stop()

    // The TV field is read-only until OK/Enter opens it for editing; then the typed query waits out
    // the 400 ms debounce and goes to the site.
    private fun type(query: String) {
        val client = WelmevexClient(site.baseUrl, SessionCookieJar())
        compose.setContent {
            var session by remember { mutableStateOf(SearchSessionState()) }
            Kin4ikTheme {
                SearchScreen(client, history, { opened += it }, {}, session = session, onUpdateSession = { session = it(session) })
            }
        }
        val field = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))
        field.requestFocus().performKeyInput { pressKey(Key.Enter) }
        field.performTextInput(query)
    }

    @Test
    fun typedQueryShowsHitsAndClickSavesItInHistory() {
        type("ветер")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Северный ветер")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(emptyList<String>(), history.list())
        compose.onNodeWithText("Северный ветер").performClick()
        assertEquals(listOf("Северный ветер"), opened.map { it.title })
        assertEquals(listOf("ветер"), history.list())
    }

    @Test
    fun queryWithoutHitsShowsEmptyText() {
        type("нет такого фильма")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Ничего не найдено")).fetchSemanticsNodes().isNotEmpty() }
    }
}
