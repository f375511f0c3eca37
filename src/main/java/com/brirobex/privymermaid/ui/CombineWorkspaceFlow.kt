/*
 * Merges seven upstream flows into one WorkspaceUiState stream, and the file-level suppression
 * lets it call the library-internal combineInternal. Once every flow has emitted, each new value
 * passes the latest array of values to combineWorkspace, which casts each slot by position and
 * emits a state. The flows array order must match the indexes read below.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.brirobex.privymermaid.ui

import com.brirobex.privymermaid.data.AppSettings
import com.brirobex.privymermaid.data.MermaidDocument

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

internal class CombineWorkspaceFlow(private val flows: Array<Flow<*>>) : Flow<WorkspaceUiState> {
    override suspend fun collect(collector: FlowCollector<WorkspaceUiState>) {
        // The factory gives combineInternal a buffer sized to flows, and the lambda's receiver is
        // the downstream collector, passed on as this.
        collector.combineInternal(flows, CombineArrayFactory(flows)) { values ->
            combineWorkspace(this, values)
        }
    }

    // values: documents, settings, tab, library visible, pro panel visible, provider state, AI state
    private suspend fun combineWorkspace(
        collector: FlowCollector<WorkspaceUiState>,
        values: Array<Any?>,
    ) {
        // A flow placed at the wrong index makes the checked casts here throw ClassCastException.
        val documents = values[0] as List<MermaidDocument>
        val settings = values[1] as AppSettings
        // activeDocument falls back to the first document when no id matches, and is null for an
        // empty list.
        collector.emit(
            WorkspaceUiState(
                documents = documents,
                activeDocument = documents.firstOrNull { document -> document.id == settings.activeDocumentId }
                    ?: documents.firstOrNull(),
                tab = values[2] as WorkspaceTab,
                theme = settings.theme,
                background = settings.background,
                libraryVisible = values[3] as Boolean,
                proPanelVisible = values[4] as Boolean,
                settings = settings,
                providerModels = (values[5] as ProviderUiState).models,
                providerBusy = (values[5] as ProviderUiState).isLoading,
                providerError = (values[5] as ProviderUiState).networkError,
                ai = values[6] as AiUiState,
            ),
        )
    }
}
