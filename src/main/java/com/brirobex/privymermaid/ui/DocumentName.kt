package com.brirobex.privymermaid.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/**
 * The picked file's display name without its extension; "" when the provider gives none.
 */
internal fun Context.documentName(uri: Uri): String {
    val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }.orEmpty()
    return name.substringBeforeLast('.')
}
