package com.brirobex.privymermaid.ui

import android.content.Context
import android.net.Uri

/**
 * Writes SVG markup as UTF-8 text to a content URI; a null stream writes nothing.
 */
internal suspend fun exportSvgFile(context: Context, uri: Uri, svg: String) {
    context.contentResolver.openOutputStream(uri)?.bufferedWriter()?.use { writer ->
        writer.write(svg)
    }
}
