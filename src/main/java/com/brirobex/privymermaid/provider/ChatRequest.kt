/*
 * Bundles one chat call: the model and messages, a temperature that defaults to 0.2, and optional
 * tools, tool choice, output-token cap and stop strings.
 */
package com.brirobex.privymermaid.provider

data class ChatRequest(
    val model: String,
    val messages: List<ChatMessage>,
    val temperature: Float = 0.2f,
    val tools: List<ToolDefinition> = emptyList(),
    val toolChoice: ToolChoice? = null,
    val maxOutputTokens: Int? = null,
    val stop: List<String> = emptyList()
)
