/*
 * UI tests for editing and the preview that run MainActivity under Robolectric, start from the
 * Welcome document and read the view model's current state through state. They cover the save
 * debounce under a paused Compose clock, the JavaScript calls sent to the preview WebView, how
 * bridge messages with a render id change the error on screen, and the persisted theme and
 * background.
 */
package com.brirobex.privymermaid

import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.brirobex.privymermaid.model.MermaidTheme
import com.brirobex.privymermaid.model.PreviewBackground
import com.brirobex.privymermaid.preview.MermaidJsBridge
import com.brirobex.privymermaid.ui.PREVIEW_BRIDGE
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditorPreviewTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val state get() = compose.viewModel.uiState.value

    @Before
    fun welcome() = compose.awaitText("Welcome")

    @Test
    fun editsAreSavedAfterTheDebounceAndTheNewestWins() {
        val original = state.activeDocument!!.text
        compose.onNodeWithText("Source").performClick()
        compose.onNode(hasSetTextAction()).assertExists()
        // With auto-advance off only advanceTimeBy moves the Compose clock, so the two edits are
        // 100 ms apart and 200 ms of clock time pass in all.
        compose.mainClock.autoAdvance = false
        compose.onNode(hasSetTextAction()).performTextReplacement("$original\n  E --> F[First]")
        compose.mainClock.advanceTimeBy(100)
        compose.onNode(hasSetTextAction()).performTextReplacement("$original\n  E --> F[Second node]")
        compose.mainClock.advanceTimeBy(100)
        // Real time passes here but the clock does not; the check shows that neither edit has been
        // saved yet.
        Thread.sleep(300)
        assertEquals(original, state.activeDocument!!.text)
        // Once the clock runs again the await expects the newer text, so the first edit is
        // replaced rather than saved last.
        compose.mainClock.advanceTimeBy(300)
        compose.mainClock.autoAdvance = true
        compose.await { state.activeDocument!!.text.endsWith("F[Second node]") }
    }

    @Test
    fun previewLoadsThePageAndRendersTheActiveTextWithTheChosenTheme() {
        val web = compose.loadPreviewPage()
        assertEquals("file:///android_asset/preview.html", web.lastLoadedUrl)
        val text = state.activeDocument!!.text
        // The first render call carries the quoted document text, the theme's raw value and render
        // number 1; choosing another theme renders the same text again with number 2.
        assertEquals("render(${JSONObject.quote(text)}, \"${state.theme.rawValue}\", 1)", web.lastEvaluatedJavascript)
        val next = MermaidTheme.entries.first { it != state.theme }
        compose.onNodeWithText("Theme: ${state.theme.label}").performClick()
        compose.onNodeWithText(next.label).performClick()
        compose.await { web.lastEvaluatedJavascript == "render(${JSONObject.quote(text)}, \"${next.rawValue}\", 2)" }
    }

    @Test
    fun bridgeResultsShowErrorsAndDropStaleRenders() {
        val bridge = compose.loadPreviewPage().getJavascriptInterface(PREVIEW_BRIDGE) as MermaidJsBridge
        fun post(payload: String) {
            bridge.postMessage(payload)
            // Idling the main looper and then Compose lets any work the message posts reach the
            // screen before the assertions.
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
        }
        // An error with render id 0 is dropped as stale and nothing is shown; the same error with
        // id 1 appears, and an svg result for id 1 then clears it.
        post("""{"error":"Parse error on line 2","renderID":0}""")
        assertTrue(compose.onAllNodesWithText("Parse error on line 2").fetchSemanticsNodes().isEmpty())
        post("""{"error":"Parse error on line 2","renderID":1}""")
        compose.onNodeWithText("Parse error on line 2").assertExists()
        post("""{"svg":"<svg/>","renderID":1}""")
        compose.onNodeWithText("Parse error on line 2").assertDoesNotExist()
    }

    @Test
    fun themeAndBackgroundAreSavedAndShown() {
        compose.onNodeWithText("Theme: ${state.theme.label}").performClick()
        compose.onNodeWithText("Ocean").performClick()
        compose.onNodeWithText("Background: ${state.background.label}").performClick()
        compose.onNodeWithText("Black").performClick()
        compose.awaitText("Background: Black")
        compose.awaitText("Theme: Ocean")
        // The choices are read back from stored settings, not only from the button labels.
        assertEquals(MermaidTheme.OCEAN to PreviewBackground.BLACK, compose.storedSettings().let { it.theme to it.background })
        val screen = compose.onRoot().captureToImage().asAndroidBitmap()
        // A centred pixel 4 px above the bottom edge must be the chosen background colour as an
        // ARGB int.
        assertEquals(PreviewBackground.BLACK.hex.toInt(), screen.getPixel(screen.width / 2, screen.height - 4))
    }
}
