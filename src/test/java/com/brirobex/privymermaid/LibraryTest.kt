/*
 * UI tests for the document library; each opens it from the Welcome document and waits until
 * libraryVisible is set. document waits for a named entry in the state's list before returning it.
 * openMenu finds that entry's row by scrolling the list to the entry's index, taking the vertical
 * centre of the clickable node with the name and clicking the More button whose bounds span that
 * height. The tests cover activation, new, rename, duplicate, delete, templates and import,
 * reading results from the view model state and stored settings.
 */
package com.brirobex.privymermaid

import android.content.pm.ProviderInfo
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import com.brirobex.privymermaid.data.MermaidDocument
import com.brirobex.privymermaid.model.freeTemplates
import com.brirobex.privymermaid.ui.WorkspaceTab
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val state get() = compose.viewModel.uiState.value
    private val active get() = state.activeDocument

    @Before
    fun openLibrary() {
        compose.awaitText("Welcome")
        compose.onNodeWithText("Library").performClick()
        compose.await { state.libraryVisible }
    }

    private fun document(name: String): MermaidDocument {
        compose.await { state.documents.any { it.name == name } }
        return state.documents.first { it.name == name }
    }

    // The "More" button on the same row as the name.
    private fun openMenu(name: String) {
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(state.documents.indexOf(document(name)))
        // Each row has a More button with the same label, so the button is picked by position
        // rather than by text.
        val row = compose.onNode(hasText(name) and hasClickAction()).fetchSemanticsNode().boundsInRoot.center.y
        val buttons = compose.onAllNodesWithText("More")
        val index = buttons.fetchSemanticsNodes().indexOfFirst { row in it.boundsInRoot.top..it.boundsInRoot.bottom }
        buttons[index].performClick()
    }

    @Test
    fun tappingARowMakesItActiveClosesTheLibraryAndIsSaved() {
        compose.onNodeWithText("New").performClick()
        compose.await { active?.name == "Untitled" }
        // With two documents present, tapping Welcome must make it active, close the library and
        // store its id as the active document.
        compose.onNodeWithText("Library").performClick()
        compose.onNodeWithText("Welcome").performClick()
        compose.await { active?.name == "Welcome" && !state.libraryVisible }
        assertEquals(document("Welcome").id, compose.storedSettings().activeDocumentId)
    }

    @Test
    fun newDocumentIsUntitledActiveOnTheSourceTab() {
        compose.onNodeWithText("New").performClick()
        compose.await { active?.name == "Untitled" && state.tab == WorkspaceTab.SOURCE }
        // A new document starts from a fixed two-node flowchart.
        assertEquals("flowchart TD\n  A[Hello] --> B[World]\n", active?.text)
    }

    @Test
    fun renameTrimsAndABlankNameKeepsTheOldOne() {
        openMenu("Welcome")
        compose.onNodeWithText("Rename").performClick()
        // A blank name first: after Save the dialog must be gone and Welcome must keep its name,
        // with its updatedAt above zero.
        compose.onNode(hasSetTextAction()).performTextReplacement("   ")
        compose.onNodeWithText("Save").performClick()
        compose.await { document("Welcome").updatedAt > 0 && compose.onAllNodesWithText("Save").fetchSemanticsNodes().isEmpty() }
        openMenu("Welcome")
        compose.onNodeWithText("Rename").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("  Roadmap  ")
        compose.onNodeWithText("Save").performClick()
        // Trimming turns "  Roadmap  " into Roadmap, and since Welcome is the entry renamed, it is
        // the only name left.
        compose.await { state.documents.map { it.name } == listOf("Roadmap") }
    }

    @Test
    fun duplicateMakesAnActiveCopy() {
        openMenu("Welcome")
        compose.onNodeWithText("Duplicate").performClick()
        // The copy gets " Copy" appended, becomes active and keeps the source text.
        compose.await { active?.name == "Welcome Copy" }
        assertEquals(document("Welcome").text, active?.text)
    }

    @Test
    fun deleteAsksThenActivatesTheNewestAndTheLastBringsWelcomeBack() {
        // Older then Newest are created so Newest is the most recently updated; deleting it after
        // the confirm step must make Older active, since Older was created after Welcome.
        compose.viewModel.create("Older")
        compose.await { active?.name == "Older" }
        compose.viewModel.create("Newest")
        compose.await { active?.name == "Newest" }
        openMenu("Newest")
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Confirm delete").performClick()
        compose.await { state.documents.none { it.name == "Newest" } }
        compose.await { active?.name == "Older" }
        val welcome = document("Welcome")
        compose.viewModel.delete(document("Older"))
        compose.await { state.documents == listOf(welcome) }
        // Deleting the last document brings Welcome back under a new id, and that new document is
        // the active one.
        compose.viewModel.delete(welcome)
        compose.await { state.documents.singleOrNull()?.let { it.name == "Welcome" && it.id != welcome.id && it == active } == true }
    }

    @Test
    fun templateCreatesAnActiveDocumentOnTheSourceTab() {
        // Index 1 picks a fixed entry, and performScrollTo brings it on screen before the click.
        val template = freeTemplates[1]
        compose.onNodeWithText(template.title).performScrollTo().performClick()
        compose.await { active?.name == template.title && state.tab == WorkspaceTab.SOURCE }
        assertEquals(template.source, active?.text)
    }

    @Test
    fun importReadsThePickedFileIntoANewDocument() {
        val activity = compose.activity
        // The picked file is served through the same FileProvider authority the app shares with,
        // so the import reads a content URI.
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(ProviderInfo().apply { authority = "${activity.packageName}.files"; grantUriPermissions = true })
        val file = File(activity.cacheDir, "exports/Payment flow.mmd").apply { parentFile!!.mkdirs(); writeText("sequenceDiagram\n  A->>B: pay") }
        val uri: Uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
        compose.onNodeWithText("Import").performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.intent.action.OPEN_DOCUMENT", picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(uri))
        // The name comes from the file name without its .mmd extension, and the import switches to
        // the Source tab and closes the library.
        compose.await { active?.name == "Payment flow" && state.tab == WorkspaceTab.SOURCE && !state.libraryVisible }
        assertEquals("sequenceDiagram\n  A->>B: pay", active?.text)
    }
}
