/*
 * Starts MainActivity under Robolectric on a fresh install and checks that the Welcome document is
 * shown with the Library and Preview labels.
 */
package com.brirobex.privymermaid

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallShowsTheWelcomeDocument() {
        compose.awaitText("Welcome")
        compose.onNodeWithText("Library").assertExists()
        compose.onNodeWithText("Preview").assertExists()
    }
}
