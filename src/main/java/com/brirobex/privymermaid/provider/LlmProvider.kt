/*
 * Declares what each backend offers: a health check, model listing, a one-shot chat and a streamed
 * chat Flow.
 */
package com.brirobex.privymermaid.provider

import kotlinx.coroutines.flow.Flow

/** Small provider abstraction. */
interface LlmProvider {
  suspend fun healthCheck()
  suspend fun models(): List<ProviderModel>
  suspend fun chat(request: ChatRequest): ChatResponse
  fun chatStream(request: ChatRequest): Flow<ChatStreamChunk>
}
