/*
 * Passes the document's name and full text to shareText, labelled mmd with MIME type
 * text/vnd.mermaid.
 */
package com.brirobex.privymermaid.ui

import android.content.Context
import com.brirobex.privymermaid.data.MermaidDocument

internal suspend fun shareMermaidText(context: Context, document: MermaidDocument) {
    shareText(context, document.name, "mmd", "text/vnd.mermaid", document.text)
}
