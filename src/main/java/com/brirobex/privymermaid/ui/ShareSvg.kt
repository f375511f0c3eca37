/*
 * Sends caller-supplied SVG markup to shareText under the document's name, with MIME type
 * image/svg+xml.
 */
package com.brirobex.privymermaid.ui

import android.content.Context
import com.brirobex.privymermaid.data.MermaidDocument

internal suspend fun shareSvg(context: Context, document: MermaidDocument, svg: String) {
    shareText(context, document.name, "svg", "image/svg+xml", svg)
}
