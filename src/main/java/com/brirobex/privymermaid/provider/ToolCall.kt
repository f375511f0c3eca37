/*
 * Pairs a call's id with its FunctionToolCall payload.
 */
package com.brirobex.privymermaid.provider

data class ToolCall(
    val id: String,
    val function: FunctionToolCall,
)
