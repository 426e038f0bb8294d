package com.welmevex.tv.ui.search

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.welmevex.stubs.site.SiteStandIn
import com.welmevex.tv.data.client.SessionCookieJar
import com.welmevex.tv.data.client.WelmevexClient
import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.data.search.SharedPrefsSearchHistoryStore
import com.welmevex.tv.ui.catalog.catalogItemKey
import com.welmevex.tv.ui.common.GridFocusAnchor
import com.welmevex.tv.ui.withComposeActivity
import com.welmevex.tv.ui.theme.Kin4ikTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SearchScreenTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComposeActivity(compose)

    private val site = SiteStandIn().start()
    private val history = SharedPrefsSearchHistoryStore(ApplicationProvider.getApplicationContext())
    /**
     * Collects every movie the screen passes to its open callback.
     */
    private val opened = mutableListOf<Movie>()

    @After
    fun stop() {
        site.stop()
        // Touch mode outlives the test in this JVM; left off, later compose tests never get idle.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    }

    private fun show() {
        val client = WelmevexClient(site.baseUrl, SessionCookieJar())
        compose.setContent {
            var session by remember { mutableStateOf(SearchSessionState()) }
            Kin4ikTheme {
                // onUpdateSession receives a function of the old session, and it is applied to the
                // value held now.
                SearchScreen(client, history, { opened += it }, {}, session = session, onUpdateSession = { session = it(session) })
            }
        }
    }

    // The TV field is read-only until OK/Enter opens it for editing; then the typed query waits out
    // the 400 ms debounce and goes to the site.
    private fun type(query: String) {
        show()
        // The only node exposing EditableText semantics is the query field; onNode fails if none
        // or several match.
        val field = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))
        // Focus is requested first because key input goes to the focused node.
        field.requestFocus().performKeyInput { pressKey(Key.Enter) }
        field.performTextInput(query)
    }

    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun typedQueryShowsHitsAndClickSavesItInHistory() {
        type("ветер")
        waitForText("Северный ветер")
        // Typing alone saves nothing; the query enters history only once a hit is opened.
        assertEquals(emptyList<String>(), history.list())
        compose.onNodeWithText("Северный ветер").performClick()
        assertEquals(listOf("Северный ветер"), opened.map { it.title })
        // History stores the typed query, not the title of the opened film.
        assertEquals(listOf("ветер"), history.list())
    }

    @Test
    fun queryWithoutHitsShowsEmptyText() {
        type("нет такого фильма")
        waitForText("Ничего не найдено")
    }

    @Test
    fun historyChipRunsItsQuery() {
        // History is seeded before show(), so the chip is there at first composition.
        history.add("ветер")
        show()
        compose.onNodeWithText("ветер").performClick()
        waitForText("Северный ветер")
    }

    @Test
    fun clearEmptiesSearchHistory() {
        history.add("ветер")
        show()
        compose.onNodeWithText("Очистить историю поиска").performClick()
        compose.onNodeWithText("История поиска пуста").assertExists()
        assertEquals(emptyList<String>(), history.list())
    }

    // Coming back from a card's details, focus returns to the card the anchor names.
    @Test
    fun returnFocusesTheAnchoredResult() {
        val client = WelmevexClient(site.baseUrl, SessionCookieJar())
        val results = runBlocking { client.search("а") }
        // The anchor names the third result both by its catalog key and by its position 2.
        val anchor = GridFocusAnchor(catalogItemKey(results[2]), 2)
        // Touch mode is turned off, as with a TV remote; stop() turns it back on for later tests.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        compose.setContent {
            // The session opens with query, results and last completed query all set to "а", so
            // the results are already on screen.
            var session by remember { mutableStateOf(SearchSessionState("а", results, lastCompletedQuery = "а")) }
            Kin4ikTheme {
                // The anchor is passed together with a return token of 1.
                SearchScreen(client, history, {}, {}, session = session, onUpdateSession = { session = it(session) }, focusAnchor = anchor, returnToken = 1)
            }
        }
        // The card whose title matches the anchored result must hold focus.
        compose.onNodeWithText(results[2].title).assertIsFocused()
    }

    @Test
    fun spokenQueryRunsTheSearchAndRecognizerErrorsShowTheirText() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Granting the microphone permission and registering a component with the
        // RecognitionService intent filter lets SpeechRecognizer find a recognition service under
        // Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = ComponentName("org.example.voice", "org.example.voice.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        show()
        // The lookup uses the unmerged tree, so the description is found even when a parent merges
        // its children's semantics.
        val mic = compose.onNodeWithContentDescription("Голосовой поиск", useUnmergedTree = true)
        mic.performClick()
        // The shadow of the recognizer created by the mic click.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("ru-RU", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // The error callback is fired on the UI thread once composition is idle; ERROR_NETWORK
        // must map to the message checked next.
        compose.runOnIdle { recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK) }
        compose.onNodeWithText("Ошибка сети при распознавании").assertExists()
        // A second click starts a new listening session after the error.
        mic.performClick()
        // One recognition hypothesis, "ветер", which is run as the query.
        val spoken = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("ветер")) }
        compose.runOnIdle { recognizer.triggerOnResults(spoken) }
        waitForText("Северный ветер")
        // Unlike a typed query, the spoken one is in history without any hit being opened.
        assertEquals(listOf("ветер"), history.list())
    }
}
