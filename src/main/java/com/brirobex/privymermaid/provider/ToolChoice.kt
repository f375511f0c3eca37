/*
 * Sealed choice for tool use: Auto, None, or one function picked by name.
 */
package com.brirobex.privymermaid.provider

sealed class ToolChoice {
    data object Auto : ToolChoice()
    data object None : ToolChoice()
    data class Function(val name: String) : ToolChoice()
}
