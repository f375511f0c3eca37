/*
 * Covers the Pro panel: the lock message, how mode changes reset AI state, how answers and output
 * are shown and applied, image attachment, and two chat providers run against a local LlmServer
 * stub. The UI tests start from the Welcome document with the Pro tab opened, and several drive
 * the state directly through setAi, which replaces aiUiState and waits for Compose to settle.
 * streamsWhatItAnswers sends one request both whole and streamed. It checks that the streamed
 * chunks, fed through AiChunkCollector into the view model, end in the same content and reasoning
 * as the whole reply.
 */
package com.brirobex.privymermaid

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.brirobex.privymermaid.provider.ChatImage
import com.brirobex.privymermaid.provider.ChatMessage
import com.brirobex.privymermaid.provider.ChatRequest
import com.brirobex.privymermaid.provider.ChatRole
import com.brirobex.privymermaid.provider.LlmProvider
import com.brirobex.privymermaid.provider.OllamaProvider
import com.brirobex.privymermaid.provider.OpenAiCompatibleProvider
import com.brirobex.privymermaid.stubs.LlmServer
import com.brirobex.privymermaid.ui.AiChunkCollector
import com.brirobex.privymermaid.ui.AiConversationTurn
import com.brirobex.privymermaid.ui.AiUiState
import com.brirobex.privymermaid.ui.ProMode
import java.io.File
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val ai get() = compose.viewModel.uiState.value.ai

    @Before
    fun openPro() {
        compose.awaitText("Welcome")
        compose.onNodeWithText("Pro").performClick()
    }

    private fun setAi(state: AiUiState) {
        compose.viewModel.aiUiState.value = state
        compose.waitForIdle()
    }

    @Test
    fun runShowsTheLockMessageWhileProIsLocked() {
        // While Pro is locked, Run shows the message and leaves output empty and isAiRunning
        // false.
        compose.onNode(hasSetTextAction()).performTextReplacement("Draw a login flow")
        compose.onNodeWithText("Run").performClick()
        compose.awaitText("PrivyMermaid Pro is not unlocked on this device yet.")
        assertEquals("", ai.output)
        assertFalse(ai.isAiRunning)
    }

    @Test
    fun switchingModesClearsOutputAndKeepsImagesAndHistoryOnlyInAsk() {
        val image = ChatImage("image/jpeg", "AA==")
        val turn = AiConversationTurn(ChatRole.USER, "What is A?")
        val busy = AiUiState(ProMode.GENERATE, "p", "out", aiError = "err", images = listOf(image), thinking = "t", conversation = listOf(turn))
        setAi(busy)
        // Going to Ask keeps the prompt, images and conversation but drops output, error and
        // thinking; going from Ask to Fix keeps only the prompt.
        compose.onNodeWithText("Ask").performClick()
        assertEquals(AiUiState(ProMode.ASK, "p", images = listOf(image), conversation = listOf(turn)), ai)
        setAi(busy.copy(mode = ProMode.ASK))
        compose.onNodeWithText("Fix").performClick()
        assertEquals(AiUiState(ProMode.FIX, "p"), ai)
    }

    @Test
    fun answersAndOutputAreShownAndOutputIsApplied() {
        setAi(
            AiUiState(
                ProMode.ASK,
                conversation = listOf(
                    AiConversationTurn(ChatRole.USER, "What does B do?"),
                    AiConversationTurn(ChatRole.ASSISTANT, "It is the **preview** step.", "Looked at node B."),
                ),
            ),
        )
        compose.onNodeWithText("What does B do?").assertExists()
        // The ** markers do not appear in the shown answer, and the turn's second text, Looked at
        // node B., is shown as well.
        compose.onNodeWithText("It is the preview step.").assertExists()
        compose.onNodeWithText("Looked at node B.").assertExists()
        compose.onNodeWithText("Clear conversation").performClick()
        assertTrue(ai.conversation.isEmpty())
        // Applying drops the mermaid code fence and the trailing newline, leaving only the diagram
        // as the active document's text.
        setAi(AiUiState(ProMode.GENERATE, output = "```mermaid\nflowchart LR\n  A --> B\n```"))
        compose.onNodeWithText("Apply to document").performClick()
        compose.await { compose.viewModel.uiState.value.activeDocument?.text == "flowchart LR\n  A --> B" }
    }

    @Test
    fun attachedImagesBecomeSmallJpegsAndOtherFilesAreRefused() {
        compose.onNodeWithText("Ask").performClick()
        val dir = compose.activity.cacheDir
        val png = File(dir, "wide.png").apply {
            // In this case a 2400 by 1200 PNG comes back as a 1600 by 800 JPEG: the longer side
            // ends at 1600 and the 2:1 ratio is kept.
            outputStream().use { Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        compose.onNodeWithText("Attach image").performClick()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals("image/*", picker.type)
        shadowOf(compose.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        compose.awaitText("1 image(s) attached")
        // The stored base64Data is decoded with NO_WRAP so the bytes themselves are checked, not
        // only the stored MIME type.
        val bytes = Base64.decode(ai.images.single().base64Data, Base64.NO_WRAP)
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals("image/jpeg", ai.images.single().mimeType)
        assertEquals(0xFF.toByte() to 0xD8.toByte(), bytes[0] to bytes[1])
        assertEquals(1600 to 800, decoded.width to decoded.height)
        compose.onNodeWithText("Remove images").performClick()
        assertTrue(ai.images.isEmpty())
        // Called on the view model directly: a text file is refused with a message and no image is
        // added.
        compose.viewModel.attachAskImage(Uri.fromFile(File(dir, "notes.txt").apply { writeText("not an image") }))
        compose.awaitText("The selected file is not a supported image.")
        assertTrue(ai.images.isEmpty())
    }

    private fun streamsWhatItAnswers(provider: LlmProvider, model: String) = runBlocking {
        // A 2 by 2 PNG gives the request one image for the stub's reasoning to count.
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val request = ChatRequest(
            model,
            listOf(
                ChatMessage(ChatRole.SYSTEM, "Create a valid Mermaid diagram."),
                ChatMessage(ChatRole.USER, "Draw login then dashboard", listOf(ChatImage("image/png", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)))),
            ),
        )
        val whole = provider.chat(request)
        // The stub's answers follow from the request: one node per word of the last user message,
        // and a summary of 2 messages, 1 image and 4 words.
        assertEquals("flowchart LR\n  N0[Draw] --> N1[login] --> N2[then] --> N3[dashboard]", whole.content)
        assertEquals("Read 2 messages with 1 images; the last question has 4 words.", whole.reasoning)
        assertEquals(model to "stop", whole.model to whole.finishReason)
        // Token usage must add up: prompt plus completion equals total.
        whole.usage!!.run { assertEquals(promptTokens + completionTokens, totalTokens) }
        val viewModel = compose.viewModel
        // The state is set to running on the UI thread first, so the later check shows that
        // collecting the stream leaves isAiRunning false.
        compose.runOnUiThread { viewModel.aiUiState.value = AiUiState(isAiRunning = true) }
        var pieces = 0
        provider.chatStream(request).onEach { pieces++ }.collect(AiChunkCollector(viewModel))
        // More than 4 chunks shows the reply arrived in pieces, and the collected output and
        // thinking must match the whole reply.
        assertTrue(pieces > 4)
        assertEquals(whole.content to whole.reasoning, viewModel.aiUiState.value.run { output to thinking })
        assertFalse(viewModel.aiUiState.value.isAiRunning)
    }

    @Test
    fun ollamaChatAndStreamAgreeWithTheServer() {
        // The server is stopped in finally so a failing assertion still shuts it down.
        val server = LlmServer(models = listOf("llama3.2")).start()
        try {
            streamsWhatItAnswers(OllamaProvider(server.url), "llama3.2")
        } finally {
            server.stop()
        }
    }

    @Test
    fun openAiCompatibleChatAndStreamAgreeWithTheServer() {
        val server = LlmServer(models = listOf("qwen2.5-coder:7b"), token = "secret").start()
        try {
            // This provider takes the /v1 base path and the same token the server was started
            // with.
            streamsWhatItAnswers(OpenAiCompatibleProvider("${server.url}/v1", "secret"), "qwen2.5-coder:7b")
        } finally {
            server.stop()
        }
    }
}
