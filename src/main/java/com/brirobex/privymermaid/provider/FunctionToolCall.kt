/*
 * Pairs a function name with its arguments kept as unparsed text.
 */
package com.brirobex.privymermaid.provider

data class FunctionToolCall(
    val name: String,
    val arguments: String,
)
