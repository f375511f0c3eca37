package com.brirobex.privymermaid

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.brirobex.privymermaid.data.AppSettings
import com.brirobex.privymermaid.data.AppSettingsRepository
import com.brirobex.privymermaid.ui.AppViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The view model that MainActivity's screen uses. */
val AppRule.viewModel: AppViewModel
    get() = ViewModelProvider(activity, AppViewModel.Factory(activity.application))[AppViewModel::class.java]

/** Lets the app's own threads and the main looper run until the condition holds (10 s at most). */
fun AppRule.await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Condition still not met after 10 s" }
        Thread.sleep(20)
        waitForIdle()
    }
}

fun AppRule.awaitText(text: String) = await { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Settings as a restarted app reads them from DataStore. */
fun AppRule.storedSettings(): AppSettings = runBlocking { AppSettingsRepository(activity.application).settings.first() }

/** Tells the preview that its page has loaded, as the WebView does once the page is ready. */
fun AppRule.loadPreviewPage(): ShadowWebView = shadowOf(webView()).apply {
    runOnUiThread { webViewClient.onPageFinished(webView(), lastLoadedUrl) }
    waitForIdle()
}

fun AppRule.webView(): WebView {
    fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { group ->
        (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) }
    }
    return checkNotNull(find(activity.window.decorView))
}
