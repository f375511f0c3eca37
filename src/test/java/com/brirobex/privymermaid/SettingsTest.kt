package com.brirobex.privymermaid

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import com.brirobex.privymermaid.data.LlmEngine
import com.brirobex.privymermaid.model.MermaidTheme
import com.brirobex.privymermaid.model.PreviewBackground
import com.brirobex.privymermaid.stubs.LlmServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * This is a getter, so each read gives the current state rather than one captured when the
     * test instance was built.
     */
    private val state get() = compose.viewModel.uiState.value
    /**
     * The server starts when the test instance is built, which is before openSettings runs, and
     * stop() shuts it down after each test. Port 0 lets the system choose a free port.
     */
    private val server = LlmServer(models = listOf("qwen2.5-coder:7b", "llama3.2"), token = "secret").start()

    @Before
    fun openSettings() {
        compose.awaitText("Welcome")
        compose.onNodeWithText("Pro").performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.await { state.proPanelVisible }
    }

    @After
    fun stop() = server.stop()

    /**
     * Finds a field by its label: the node must accept text input and also carry that text.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun engine(engine: LlmEngine) {
        compose.onNodeWithText(engine.label).performClick()
        compose.await { state.settings.llmEngine == engine }
    }

    private fun refresh(token: String) {
        field("API token").performTextReplacement(token)
        compose.onNodeWithText("Refresh models").performScrollTo().performClick()
        // The wait ends once the request is over with either models or an error, and callers then
        // check whichever of the two they expect.
        compose.await { !state.providerBusy && (state.providerModels.isNotEmpty() || state.providerError.isNotEmpty()) }
    }

    @Test
    fun engineEndpointModelTemperatureAndStreamAreSaved() {
        engine(LlmEngine.LM_STUDIO)
        // The spaces around the value are typed on purpose, since the saved settings below are
        // expected to hold it trimmed.
        field("Endpoint").performTextReplacement("  http://127.0.0.1:1234/v1  ")
        field("Model").performTextReplacement(" llama3.2 ")
        compose.onNode(hasText("Temperature", substring = true)).performScrollTo()
        // Sets the slider straight to 1.5 through its SetProgress action instead of dragging it.
        // onNode requires a single match, so only one node may offer that action.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        // The value is read before the toggle, so the wait below can tell that the click flipped
        // it, whichever value it started with.
        val stream = state.settings.stream
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.await { state.settings.stream != stream && state.settings.temperature == 1.5f && state.settings.model == "llama3.2" }
        // These values are read through a fresh repository, so they must have reached DataStore
        // and not only the view-model state.
        val saved = compose.storedSettings()
        assertEquals(LlmEngine.LM_STUDIO, saved.llmEngine)
        assertEquals("http://127.0.0.1:1234/v1", saved.lmStudioEndpoint)
        assertEquals("llama3.2" to 1.5f, saved.model to saved.temperature)
        assertEquals(!stream, saved.stream)
    }

    @Test
    fun temperatureIsClampedAndUnknownValuesFallBack() {
        // 3.5 is above the 0..2 range and -1 is below it. Stored values of 2 and 0 show that both
        // ends are clamped.
        compose.viewModel.setTemperature(3.5f)
        compose.await { compose.storedSettings().temperature == 2f }
        compose.viewModel.setTemperature(-1f)
        compose.await { compose.storedSettings().temperature == 0f }
        // Unknown raw strings fall back to a default entry instead of failing: OLLAMA, MINT and
        // WHITE.
        assertEquals(LlmEngine.OLLAMA, LlmEngine.fromRaw("openai"))
        assertEquals(MermaidTheme.MINT, MermaidTheme.fromRaw("Ocean"))
        assertEquals(PreviewBackground.WHITE, PreviewBackground.fromRaw("blue"))
    }

    @Test
    fun tokenIsSavedPerEngineAndLoadedWhenTheEngineChanges() {
        engine(LlmEngine.OLLAMA)
        field("API token").performTextReplacement("ollama-token")
        compose.onNodeWithText("Save token").performClick()
        engine(LlmEngine.CUSTOM)
        // Once no node shows the Ollama token, choosing CUSTOM has replaced the field. Switching
        // back to OLLAMA must then load the saved token again.
        compose.await { compose.onAllNodesWithText("ollama-token").fetchSemanticsNodes().isEmpty() }
        engine(LlmEngine.OLLAMA)
        compose.awaitText("ollama-token")
    }

    @Test
    fun refreshListsTheServersModelsForOllamaAndLmStudio() {
        engine(LlmEngine.OLLAMA)
        field("Endpoint").performTextReplacement(server.url)
        refresh("secret")
        // The server lists qwen2.5-coder:7b first, so this order shows that the app reorders the
        // names, here alphabetically.
        assertEquals(listOf("llama3.2", "qwen2.5-coder:7b"), state.providerModels)
        compose.onNodeWithText("llama3.2").performScrollTo().performClick()
        compose.await { state.settings.model == "llama3.2" }
        engine(LlmEngine.LM_STUDIO)
        // LM Studio needs the /v1 suffix. Without it, the refresh fails with the message that
        // refreshErrorsAreShown expects.
        field("Endpoint").performTextReplacement("${server.url}/v1")
        refresh("secret")
        assertEquals(listOf("llama3.2", "qwen2.5-coder:7b"), state.providerModels)
    }

    @Test
    fun refreshErrorsAreShown() {
        // This server is started and stopped at once, so its url points at a port where nothing
        // listens, which gives the connection failure case.
        val stopped = LlmServer(models = emptyList()).apply { start(); stop() }
        val cases = listOf(
            Triple(LlmEngine.OLLAMA, server.url, "Server returned HTTP 401"),
            Triple(LlmEngine.LM_STUDIO, server.url, "LM Studio's OpenAI-compatible URL must end with /v1."),
            Triple(LlmEngine.CUSTOM, "", "Set an endpoint in Settings before connecting."),
            Triple(LlmEngine.CUSTOM, stopped.url, "Could not complete the request."),
        )
        cases.forEach { (engine, endpoint, message) ->
            engine(engine)
            field("Endpoint").performTextReplacement(endpoint)
            // Waits until the typed endpoint shows in one of the three saved endpoints, so that
            // the refresh uses it.
            compose.await { state.settings.run { listOf(ollamaEndpoint, lmStudioEndpoint, customEndpoint) }.contains(endpoint) }
            // An empty token lacks the server's "secret", which produces the 401 in the OLLAMA
            // case.
            refresh("")
            compose.await { state.providerError.startsWith(message) }
            // startsWith allows detail after the message, and this node check then proves that the
            // whole error text is on screen.
            compose.onNodeWithText(state.providerError).assertExists()
        }
    }
}
