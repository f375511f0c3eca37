/*
 * Holds everything the workspace screen shows as one immutable value, from open documents and view
 * choices to provider and AI status; the defaults describe a fresh screen with nothing loaded or
 * open.
 */
package com.brirobex.privymermaid.ui

import com.brirobex.privymermaid.BuildConfig
import com.brirobex.privymermaid.data.AppSettings
import com.brirobex.privymermaid.data.MermaidDocument
import com.brirobex.privymermaid.model.MermaidTheme
import com.brirobex.privymermaid.model.PreviewBackground

/**
 * Updates go through copy(), which keeps every field not named in the call, and equality compares
 * all fields.
 */
data class WorkspaceUiState(
    val documents: List<MermaidDocument> = emptyList(),
    val activeDocument: MermaidDocument? = null,
    val tab: WorkspaceTab = WorkspaceTab.PREVIEW,
    val theme: MermaidTheme = MermaidTheme.MINT,
    val background: PreviewBackground = PreviewBackground.WHITE,
    val libraryVisible: Boolean = false,
    val proPanelVisible: Boolean = false,
    val settings: AppSettings = AppSettings(),
    val providerModels: List<String> = emptyList(),
    val providerBusy: Boolean = false,
    val providerError: String = "",
    // Pro features are on by default in debug builds.
    val proEnabled: Boolean = BuildConfig.DEBUG,
    val ai: AiUiState = AiUiState()
)
