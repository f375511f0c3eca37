/*
 * Reads a content URI's whole text and passes it, with the name from documentName, to the view
 * model's importDocument.
 */
package com.brirobex.privymermaid.ui

import android.content.Context
import android.net.Uri

internal suspend fun importTextFile(context: Context, uri: Uri, viewModel: AppViewModel) {
    val text = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
    // A null stream imports nothing.
    if (text != null) {
        viewModel.importDocument(context.documentName(uri), text)
    }
}
