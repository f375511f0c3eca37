package com.brirobex.privymermaid.ui

/**
 * The defaults give an idle state with no models, not busy, and a blank error.
 */
private data class ProviderUiState(
    val models: List<String> = emptyList(),
    val busy: Boolean = false,
    val error: String = "",
)
