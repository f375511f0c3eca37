/*
 * Holds one streamed chat fragment; every field has an empty, null or false default, so a chunk
 * sets only what it carries.
 */
package com.brirobex.privymermaid.provider

data class ChatStreamChunk(
    val delta: String = "",
    val model: String? = null,
    val done: Boolean = false,
    val finishReason: String? = null,
    val reasoning: String = "",
    val toolCalls: List<ToolCall> = emptyList(),
    val usage: TokenUsage? = null,
)
