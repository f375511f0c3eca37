package com.brirobex.privymermaid.ui

import android.graphics.Bitmap
import android.graphics.pdf.PdfDocument
import java.io.OutputStream

/**
 * One page the size of the bitmap, with the bitmap drawn at its origin.
 */
internal fun writePdf(bitmap: Bitmap, outputStream: OutputStream) {
    val document = PdfDocument()
    try {
        val page = document.startPage(PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, 1).create())
        page.canvas.drawBitmap(bitmap, 0f, 0f, null)
        document.finishPage(page)
        document.writeTo(outputStream)
    } finally {
        document.close()
    }
}
