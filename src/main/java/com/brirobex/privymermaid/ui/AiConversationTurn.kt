/*
 * One conversation entry: role, text, and thinking text that defaults to empty.
 */
package com.brirobex.privymermaid.ui

import com.brirobex.privymermaid.provider.ChatRole

data class AiConversationTurn(
    val role: ChatRole,
    val content: String,
    val thinking: String = "",
)
