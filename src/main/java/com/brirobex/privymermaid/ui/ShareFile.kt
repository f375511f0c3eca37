/*
 * Writes an export into a cache folder and offers it through the system share chooser. The three
 * entry points only pick the extension and MIME type and pass a writer: text through a buffered
 * writer, a bitmap as PNG at quality 100, or a bitmap as a one-page PDF through writePdf.
 * shareFile runs that writer on the IO dispatcher, then, back on the caller's dispatcher, turns
 * the file into a content URI and starts the chooser.
 */
package com.brirobex.privymermaid.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.content.FileProvider
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareText(context: Context, name: String, extension: String, mimeType: String, text: String) =
    shareFile(context, name, extension, mimeType) { it.bufferedWriter().use { writer -> writer.write(text) } }

internal suspend fun shareBitmap(context: Context, name: String, bitmap: Bitmap) =
    shareFile(context, name, "png", "image/png") { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

internal suspend fun sharePdf(context: Context, name: String, bitmap: Bitmap) =
    shareFile(context, name, "pdf", "application/pdf") { writePdf(bitmap, it) }

/**
 * Writes "name.extension" into the cache folder that the FileProvider serves, then offers it to
 * other apps through a chooser with read access granted.
 */
private suspend fun shareFile(
    context: Context,
    name: String,
    extension: String,
    mimeType: String,
    write: (OutputStream) -> Unit,
) {
    val file = withContext(Dispatchers.IO) {
        // Reusing a name and extension truncates the earlier file, and use closes the stream even
        // when the writer throws.
        File(context.cacheDir, "exports").apply { mkdirs() }.resolve("$name.$extension").also { file ->
            file.outputStream().use(write)
        }
    }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val send = Intent(Intent.ACTION_SEND)
        .setType(mimeType)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // NEW_TASK lets the chooser start from a context that is not an activity.
    context.startActivity(Intent.createChooser(send, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
