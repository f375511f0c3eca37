package com.brirobex.privymermaid.ui

import com.brirobex.privymermaid.provider.ChatStreamChunk

import kotlinx.coroutines.flow.FlowCollector

internal class AiChunkCollector<T>(private val model: AppViewModel) : FlowCollector<ChatStreamChunk> {
    override suspend fun emit(chunk: ChatStreamChunk) {
        // Appends each chunk's delta and reasoning; the run stays marked running until a chunk marks done.
        model.aiUiState.value = model.aiUiState.value.copy(
            output = model.aiUiState.value.output + chunk.delta,
            isAiRunning = !chunk.done,
            thinking = model.aiUiState.value.thinking + chunk.reasoning,
        )
    }
}
