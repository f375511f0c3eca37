package com.brirobex.privymermaid.ui

import android.content.Context
import android.net.Uri

/**
 * Writes plain text as UTF-8 to a content URI; a null stream writes nothing.
 */
internal suspend fun exportTextFile(context: Context, uri: Uri, text: String) {
    context.contentResolver.openOutputStream(uri)?.bufferedWriter()?.use { writer ->
        writer.write(text)
    }
}
