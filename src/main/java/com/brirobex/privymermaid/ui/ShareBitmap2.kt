package com.brirobex.privymermaid.ui

import android.content.Context
import android.graphics.Bitmap
import com.brirobex.privymermaid.data.MermaidDocument

/**
 * The bitmap must already exist; only the name comes from document.
 */
private suspend fun shareMermaidBitmap(context: Context, document: MermaidDocument, bitmap: Bitmap) {
    shareBitmap(context, document.name, bitmap)
}
