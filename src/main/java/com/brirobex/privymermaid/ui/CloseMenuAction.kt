/*
 * Callback that passes null to setMenuDocument for the shared menu state, where OpenMenuAction
 * passes a document.
 */
package com.brirobex.privymermaid.ui

import androidx.compose.runtime.MutableState
import com.brirobex.privymermaid.data.MermaidDocument

internal class CloseMenuAction(
    private val menuDocument: MutableState<MermaidDocument?>,
) : () -> Unit {
    override fun invoke() = setMenuDocument(menuDocument, null)
}
