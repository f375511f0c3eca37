package com.brirobex.privymermaid.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

/**
 * Compresses a bitmap as PNG into a content URI's stream, which use closes afterwards; a null
 * stream skips it.
 */
internal suspend fun exportPngFile(context: Context, uri: Uri, bitmap: Bitmap) {
    context.contentResolver.openOutputStream(uri)?.use { outputStream ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
    }
}
