/*
 * Declares a function tool; its parameters are raw JSON text, defaulting to an empty object.
 */
package com.brirobex.privymermaid.provider

data class FunctionToolDefinition(
    val name: String,
    val description: String? = null,
    val parametersJson: String = "{}",
    val strict: Boolean? = null,
)
