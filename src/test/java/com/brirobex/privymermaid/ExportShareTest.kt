/*
 * Checks each export and share format of the Welcome document against what was written. Before
 * each test the preview bridge receives a fixed SVG with render id 1, giving the screen a rendered
 * diagram to export. export answers the create-document request with a file Uri in filesDir and
 * reads that file back; share registers a FileProvider, follows the chooser to the send intent and
 * reads its stream through the content resolver. PNG and PDF are checked together so the PDF page
 * can be compared with the image size.
 */
package com.brirobex.privymermaid

import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import com.brirobex.privymermaid.preview.MermaidJsBridge
import com.brirobex.privymermaid.ui.PREVIEW_BRIDGE
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExportShareTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val svg = """<svg xmlns="http://www.w3.org/2000/svg" id="diagram-1"><g/></svg>"""
    private lateinit var text: String

    @Before
    fun renderWelcome() {
        compose.awaitText("Welcome")
        // Kept so the .mmd output can be compared with the exact document text.
        text = compose.viewModel.uiState.value.activeDocument!!.text
        (compose.loadPreviewPage().getJavascriptInterface(PREVIEW_BRIDGE) as MermaidJsBridge).postMessage("""{"svg":${org.json.JSONObject.quote(svg)},"renderID":1}""")
        // Idling the main looper lets the posted SVG reach the state before a test starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun choose(menu: String, item: String) {
        compose.onNodeWithText(menu).performClick()
        compose.onNodeWithText(item).performClick()
    }

    /** Export through the system's "create document" screen into a file of our own; returns its bytes. */
    private fun export(extension: String): ByteArray {
        choose("Export", "Export .$extension")
        // The menu choice must start a create-document request titled with the document name and
        // the extension.
        val request = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        assertEquals("Welcome.$extension", request.getStringExtra(Intent.EXTRA_TITLE))
        val target = File(compose.activity.filesDir, "picked.$extension")
        shadowOf(compose.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        compose.await { target.length() > 0 }
        // A length above zero only shows that writing has begun; the pause gives the write time to
        // finish before the bytes are read.
        Thread.sleep(200)
        return target.readBytes()
    }

    /** Share through the chooser; returns the shared intent and the bytes its stream reads back. */
    private fun share(extension: String, type: String): ByteArray {
        val activity = compose.activity
        // The authority packageName.files matches the one shareFile passes to getUriForFile; the
        // registered provider lets the content resolver open the shared URI in this test.
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(ProviderInfo().apply { authority = "${activity.packageName}.files"; grantUriPermissions = true })
        choose("Share", "Share .$extension")
        compose.await { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(type, send.type)
        // The send intent must grant read access and carry a content URI whose path ends in
        // Welcome plus the extension.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertTrue(uri.path!!.endsWith("/Welcome.$extension"))
        return activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    /** A PNG of the preview: its size, filled with the preview's background; a PDF with one page of that size. */
    private fun assertPngAndPdf(png: ByteArray, pdf: ByteArray) {
        val image = BitmapFactory.decodeByteArray(png, 0, png.size)
        // Both sides must exceed 100 px and the centre pixel must equal the preview background
        // colour.
        assertTrue(image.width > 100 && image.height > 100)
        assertEquals(compose.viewModel.uiState.value.background.hex.toInt(), image.getPixel(image.width / 2, image.height / 2))
        // ISO-8859-1 maps each byte to one character, so the binary PDF can be searched as text.
        val text = String(pdf, Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF-") && text.trimEnd().endsWith("%%EOF"))
        assertTrue(text.contains("/Count 1 "))
        // writePdf makes one page the size of the bitmap, so the page count is 1 and the media box
        // must equal the PNG's width and height.
        assertTrue(text.contains("/MediaBox [0 0 ${image.width} ${image.height}]"))
    }

    @Test
    fun exportsMermaidTextAndSvg() {
        assertEquals(text, String(export("mmd")))
        assertEquals(svg, String(export("svg")))
    }

    @Test
    fun exportsPngAndPdfOfThePreview() {
        assertPngAndPdf(export("png"), export("pdf"))
    }

    @Test
    fun sharesMermaidTextAndSvg() {
        assertArrayEquals(text.toByteArray(), share("mmd", "text/vnd.mermaid"))
        assertArrayEquals(svg.toByteArray(), share("svg", "image/svg+xml"))
    }

    @Test
    fun sharesPngAndPdfOfThePreview() {
        assertPngAndPdf(share("png", "image/png"), share("pdf", "application/pdf"))
    }
}
