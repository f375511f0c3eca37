package com.brirobex.privymermaid.ui

import android.content.Context
import android.graphics.Bitmap
import com.brirobex.privymermaid.data.MermaidDocument

/**
 * The bitmap is the page content; document contributes only its name.
 */
private suspend fun sharePdfDocument(context: Context, document: MermaidDocument, bitmap: Bitmap) {
    sharePdf(context, document.name, bitmap)
}
