/*
 * Callback that hands its document to setMenuDocument on the shared menu state; CloseMenuAction
 * passes null to that same state.
 */
package com.brirobex.privymermaid.ui

import androidx.compose.runtime.MutableState
import com.brirobex.privymermaid.data.MermaidDocument

internal class OpenMenuAction(
    private val document: MermaidDocument,
    private val menuDocument: MutableState<MermaidDocument?>,
) : () -> Unit {
    override fun invoke() = setMenuDocument(menuDocument, document)
}
