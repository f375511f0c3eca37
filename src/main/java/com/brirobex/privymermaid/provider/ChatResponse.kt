/*
 * A model's reply: the text and model name, plus an optional finish reason, reasoning text, tool
 * calls and token usage.
 */
package com.brirobex.privymermaid.provider

data class ChatResponse(
    val content: String,
    val model: String,
    val finishReason: String? = null,
    val reasoning: String = "",
    val toolCalls: List<ToolCall> = emptyList(),
    val usage: TokenUsage? = null
)
