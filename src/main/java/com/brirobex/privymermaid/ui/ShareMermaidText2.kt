package com.brirobex.privymermaid.ui

import android.content.Context
import com.brirobex.privymermaid.data.MermaidDocument

/**
 * Sends document.text unchanged, named after the document, as text/vnd.mermaid.
 */
private suspend fun shareMermaidText(context: Context, document: MermaidDocument) {
    shareText(context, document.name, "mmd", "text/vnd.mermaid", document.text)
}
