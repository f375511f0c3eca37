/*
 * One chat turn: a role and text, plus optional images, a sender name, a tool-call id and tool
 * calls.
 */
package com.brirobex.privymermaid.provider

data class ChatMessage(
    val role: ChatRole,
    val content: String,
    val images: List<ChatImage> = emptyList(),
    val name: String? = null,
    val toolCallId: String? = null,
    val toolCalls: List<ToolCall> = emptyList()
)
