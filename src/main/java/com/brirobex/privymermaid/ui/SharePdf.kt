/*
 * Passes the document's name and a bitmap to sharePdf; the document's text is not used here.
 */
package com.brirobex.privymermaid.ui

import android.content.Context
import android.graphics.Bitmap
import com.brirobex.privymermaid.data.MermaidDocument

internal suspend fun sharePdfDocument(context: Context, document: MermaidDocument, bitmap: Bitmap) {
    sharePdf(context, document.name, bitmap)
}
