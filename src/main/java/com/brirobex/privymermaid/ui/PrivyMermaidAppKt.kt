package com.brirobex.privymermaid.ui

import androidx.compose.runtime.MutableState
import com.brirobex.privymermaid.data.MermaidDocument
import kotlinx.coroutines.delay

// Debounced commit: pushes the text to the view model only if the draft
// still holds it after the wait.
private suspend fun commitDraft(
    newText: String,
    viewModel: AppViewModel,
    document: MermaidDocument,
    draft: MutableState<String>,
) {
    delay(300)
    // A newer edit during the wait changes the draft, so this stale text is dropped.
    if (newText == draft.value) viewModel.updateText(document, newText)
}
