/*
 * Immutable AI screen state; every field has a default, so AiUiState() starts in GENERATE mode,
 * not running, with empty prompt, output, error, images and conversation.
 */
package com.brirobex.privymermaid.ui

import com.brirobex.privymermaid.provider.ChatImage

data class AiUiState(
    val mode: ProMode = ProMode.GENERATE,
    val prompt: String = "",
    val output: String = "",
    val isAiRunning: Boolean = false,
    val aiError: String = "",
    val images: List<ChatImage> = emptyList(),
    val thinking: String = "",
    val conversation: List<AiConversationTurn> = emptyList(),
)
