/*
 * Wraps MermaidDocumentDao with document-level operations, exposing the DAO's observed list as a
 * Flow and saving every change through upsert. Names are trimmed with a fallback, edits stamp
 * updatedAt, and delete re-runs ensureWelcome so removing the last document leaves a Welcome one.
 */
package com.brirobex.privymermaid.data

import kotlinx.coroutines.flow.Flow

class DocumentRepository(private val dao: MermaidDocumentDao) {
    val documents: Flow<List<MermaidDocument>> = dao.observeAll()

    /**
     * Inserts the Welcome document only when the table is empty, so repeated calls add nothing
     * once any document exists.
     */
    suspend fun ensureWelcome() {
        if (dao.count() == 0) dao.upsert(welcomeDocument())
    }

    suspend fun create(name: String = "Untitled", text: String = DEFAULT_DOCUMENT): MermaidDocument {
        val doc = MermaidDocument(name = cleanName(name), text = text)
        dao.upsert(doc)
        return doc
    }

    suspend fun import(name: String, text: String): MermaidDocument = create(name.ifBlank { "Imported" }, text)

    suspend fun updateText(document: MermaidDocument, text: String) {
        dao.upsert(document.copy(text = text, updatedAt = System.currentTimeMillis()))
    }

    suspend fun rename(document: MermaidDocument, name: String) {
        // A blank name keeps the current one, since rename(doc, "  ") trims to empty and falls
        // back to document.name.
        dao.upsert(document.copy(name = cleanName(name, fallback = document.name), updatedAt = System.currentTimeMillis()))
    }

    suspend fun duplicate(document: MermaidDocument): MermaidDocument {
        // Built without copy(), so the id comes from MermaidDocument's defaults instead of reusing
        // the source's id.
        val copy = MermaidDocument(name = "${document.name} Copy", text = document.text)
        dao.upsert(copy)
        return copy
    }

    suspend fun delete(document: MermaidDocument) {
        dao.delete(document.id)
        ensureWelcome()
    }

    suspend fun mostRecentlyUpdated(): MermaidDocument? = dao.mostRecentlyUpdated()

    private fun cleanName(value: String, fallback: String = "Untitled"): String = value.trim().ifEmpty { fallback }

    private fun welcomeDocument(): MermaidDocument = MermaidDocument(
        name = "Welcome",
        text = "flowchart TD\n  A[Open .mmd/.txt] --> B[Offline preview]\n  B --> C{Need AI?}\n  C -- Pro --> D[Ask/Fix via LAN Ollama]\n  C -- Free --> E[Preview only]",
    )

    private companion object {
        const val DEFAULT_DOCUMENT = "flowchart TD\n  A[Hello] --> B[World]\n"
    }
}
