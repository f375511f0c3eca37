/*
 * Turns JSON messages posted from WebView JavaScript into MermaidRenderResult values and hands
 * each one to onResult on the main thread. Payloads that cannot be parsed are dropped.
 */
package com.brirobex.privymermaid.preview

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import org.json.JSONObject

class MermaidJsBridge(
    private val onResult: (MermaidRenderResult) -> Unit
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun postMessage(rawPayload: String) {
        // Missing keys become empty strings, and a missing renderID becomes -1.
        val result = runCatching {
            val json = JSONObject(rawPayload)
            MermaidRenderResult(
                svg = json.optString("svg"),
                error = json.optString("error"),
                renderId = json.optInt("renderID", -1)
            )
        }.getOrNull() ?: return

        // JavascriptInterface calls arrive on a WebView background thread, so the callback is
        // posted to the main looper.
        mainHandler.post {
            onResult(result)
        }
    }
}
