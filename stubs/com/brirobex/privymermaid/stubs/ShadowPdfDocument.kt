// Stand-in for android.graphics.pdf.PdfDocument, whose native part Robolectric lacks: each page is
// drawn on a bitmap of the page's size, and writeTo writes a real PDF with one image per page.
// robolectric.properties registers it for every run.
package com.brirobex.privymermaid.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Bitmap>()
    private var current: Bitmap? = null
    private var closed = false

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        current = bitmap
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo),
        )
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        // The page argument is ignored and the closed flag is not checked here. PdfDocument, by
        // contrast, throws when the document is closed or when the page is not the current one.
        pages += checkNotNull(current) { "no current page" }
        current = null
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        val pdf = PdfWriter()
        val pageIds = pages.indices.map { 3 + it * 3 }
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>")
        pdf.add("<< /Type /Pages /Kids [${pageIds.joinToString(" ") { "$it 0 R" }}] /Count ${pages.size} >>")
        pages.forEachIndexed { index, bitmap ->
            val id = pageIds[index]
            val w = bitmap.width
            val h = bitmap.height
            pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im0 ${id + 2} 0 R >> >> /Contents ${id + 1} 0 R >>")
            pdf.addStream("", "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray())
            pdf.addStream("/Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode ", rgb(bitmap))
        }
        out.write(pdf.finish())
    }

    @Implementation
    protected fun close() {
        closed = true
    }

    // Pixels over white, deflated.
    private fun rgb(bitmap: Bitmap): ByteArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val bytes = ByteArrayOutputStream()
        DeflaterOutputStream(bytes).use { out ->
            pixels.forEach { pixel ->
                val alpha = Color.alpha(pixel)
                listOf(Color.red(pixel), Color.green(pixel), Color.blue(pixel)).forEach { out.write((it * alpha + 255 * (255 - alpha)) / 255) }
            }
        }
        return bytes.toByteArray()
    }

    private class PdfWriter {
        private val out = ByteArrayOutputStream().apply { write("%PDF-1.4\n".toByteArray()) }
        private val offsets = mutableListOf<Int>()

        fun add(dictionary: String) = addRaw("$dictionary\n".toByteArray())

        fun addStream(dictionary: String, data: ByteArray) =
            addRaw("<< $dictionary/Length ${data.size} >>\nstream\n".toByteArray() + data + "\nendstream\n".toByteArray())

        private fun addRaw(body: ByteArray) {
            offsets += out.size()
            out.write("${offsets.size} 0 obj\n".toByteArray())
            out.write(body)
            out.write("endobj\n".toByteArray())
        }

        fun finish(): ByteArray {
            val xref = out.size()
            val table = StringBuilder("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
            offsets.forEach { table.append("%010d 00000 n \n".format(it)) }
            table.append("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
            out.write(table.toString().toByteArray())
            return out.toByteArray()
        }
    }
}
