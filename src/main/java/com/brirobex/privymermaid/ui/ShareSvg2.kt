package com.brirobex.privymermaid.ui

import android.content.Context
import com.brirobex.privymermaid.data.MermaidDocument

/**
 * The caller supplies the SVG markup; this adds the "svg" extension and image/svg+xml.
 */
private suspend fun shareSvg(context: Context, document: MermaidDocument, svg: String) {
    shareText(context, document.name, "svg", "image/svg+xml", svg)
}
