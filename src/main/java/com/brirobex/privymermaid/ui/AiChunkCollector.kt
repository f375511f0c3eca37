package com.brirobex.privymermaid.ui

import com.brirobex.privymermaid.provider.ChatStreamChunk

import kotlinx.coroutines.flow.FlowCollector

internal class AiChunkCollector(private val viewModel: AppViewModel) : FlowCollector<ChatStreamChunk> {
    override suspend fun emit(chunk: ChatStreamChunk) {
        // Appends each chunk's delta and reasoning; the run stays marked running until a chunk marks done.
        viewModel.aiUiState.value = viewModel.aiUiState.value.copy(
            output = viewModel.aiUiState.value.output + chunk.delta,
            isAiRunning = !chunk.done,
            thinking = viewModel.aiUiState.value.thinking + chunk.reasoning,
        )
    }
}
