/*
 * Builds one document's dropdown menu entries inside a ColumnScope: rename, duplicate, then a
 * divider and delete. Each click first acts on the document, then passes null to setMenuDocument
 * on the menu state that OpenMenuAction and CloseMenuAction also use.
 */
package com.brirobex.privymermaid.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brirobex.privymermaid.data.MermaidDocument

internal class DocumentMenuContent(
    private val document: MermaidDocument,
    private val viewModel: AppViewModel,
    private val renameDocument: MutableState<MermaidDocument?>,
    private val menuDocument: MutableState<MermaidDocument?>,
    private val deleteDocument: MutableState<MermaidDocument?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Rename only hands the document to setRenameDocument; nothing is renamed here.
        DropdownMenuItem(
            text = renameLabel,
            onClick = {
                setRenameDocument(renameDocument, document)
                setMenuDocument(menuDocument, null)
            },
        )
        // Unlike rename and delete, duplicate acts at once through the view model instead of
        // storing the document in state.
        DropdownMenuItem(
            text = duplicateLabel,
            onClick = {
                viewModel.duplicate(document)
                setMenuDocument(menuDocument, null)
            },
        )
        HorizontalDivider()
        DropdownMenuItem(
            text = deleteLabel,
            onClick = {
                setDeleteDocument(deleteDocument, document)
                setMenuDocument(menuDocument, null)
            },
        )
    }
}
