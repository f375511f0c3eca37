/*
 * Suspending wrapper that hands a bitmap and the document's name to shareBitmap; only the name is
 * read from the document.
 */
package com.brirobex.privymermaid.ui

import android.content.Context
import android.graphics.Bitmap
import com.brirobex.privymermaid.data.MermaidDocument

internal suspend fun shareMermaidBitmap(context: Context, document: MermaidDocument, bitmap: Bitmap) {
    shareBitmap(context, document.name, bitmap)
}
