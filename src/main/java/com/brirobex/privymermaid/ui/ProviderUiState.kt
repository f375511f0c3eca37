/*
 * Immutable holder of a model list, a loading flag and error text, each defaulting to empty or
 * false.
 */
package com.brirobex.privymermaid.ui

internal data class ProviderUiState(
    val models: List<String> = emptyList(),
    val isLoading: Boolean = false,
    val networkError: String = "",
)
