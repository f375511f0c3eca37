/*
 * Callback that selects its document in the view model and only then runs onDocumentSelected, so
 * the caller reacts after selection.
 */
package com.brirobex.privymermaid.ui

import com.brirobex.privymermaid.data.MermaidDocument

internal class DocumentSelectAction(
    private val viewModel: AppViewModel,
    private val document: MermaidDocument,
    private val onDocumentSelected: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        viewModel.select(document)
        onDocumentSelected()
    }
}
