/*
 * Launches MainActivity under Robolectric, waits for the Welcome text, prints every text on the
 * screen and saves a PNG screenshot. It has no assertions, so it passes whenever Welcome shows up
 * within the wait and the file can be written.
 */
package com.brirobex.privymermaid

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start under Robolectric: launches MainActivity, waits for the first screen, prints the
 * texts it shows and saves a screenshot in target/privymermaid-start.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.awaitText("Welcome")
        compose.waitForIdle()
        // Walks the unmerged tree one level at a time. Each step replaces the list with all
        // children of the current nodes, and an empty list becomes null, which ends the sequence.
        // The Text values are gathered in that breadth-first order.
        val texts = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { nodes -> nodes.flatMap { it.children }.ifEmpty { null } }.flatten()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }.toList()
        }
        println("PrivyMermaid shows: " + texts.joinToString(" | "))
        // A relative path resolves against the test run's working directory. The target folder
        // must already exist there, because nothing here creates it.
        val file = File("target/privymermaid-start.png")
        // PNG is lossless, so Bitmap.compress ignores the quality value of 100.
        file.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
