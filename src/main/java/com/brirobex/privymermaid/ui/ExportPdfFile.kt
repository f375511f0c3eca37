/*
 * Writes a bitmap as PDF through writePdf into a content URI's stream; a null stream writes
 * nothing.
 */
package com.brirobex.privymermaid.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal suspend fun exportPdfFile(context: Context, uri: Uri, bitmap: Bitmap) {
    context.contentResolver.openOutputStream(uri)?.use { outputStream ->
        writePdf(bitmap, outputStream)
    }
}
