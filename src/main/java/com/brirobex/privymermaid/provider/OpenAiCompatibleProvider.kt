package com.brirobex.privymermaid.provider

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.json.JSONArray
import org.json.JSONObject

/**
 * LM Studio and other servers speaking the OpenAI chat completions API. The endpoint already holds
 * the API root (for LM Studio the URL ending in /v1), so paths are relative to it.
 */
class OpenAiCompatibleProvider(
    endpoint: String,
    token: String = "",
) : HttpProviderSupport(endpoint, token), LlmProvider {
    override suspend fun models(): List<ProviderModel> {
        val array = json(endpoint("models")).optJSONArray("data") ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                val id = array.optJSONObject(index)?.optString("id").orEmpty()
                if (id.isNotBlank()) add(ProviderModel(id))
            }
        }
    }

    override suspend fun chat(request: ChatRequest): ChatResponse {
        requireModel(request.model)
        val json = json(endpoint("chat/completions"), "POST", body(request, stream = false))
        val choice = json.optJSONArray("choices")?.optJSONObject(0)
            ?: throw ProviderError.Protocol("The server returned no choices.")
        val message = choice.optJSONObject("message")
        return ChatResponse(
            content = message.text("content"),
            model = json.optString("model", request.model),
            finishReason = choice.text("finish_reason").ifBlank { null },
            reasoning = reasoning(message),
            toolCalls = toolCalls(message?.optJSONArray("tool_calls")),
            usage = usage(json),
        )
    }

    /**
     * Server-sent events: every "data:" line holds one JSON chunk until "data: [DONE]".
     */
    override fun chatStream(request: ChatRequest): Flow<ChatStreamChunk> = flow {
        requireModel(request.model)
        val connection = open(endpoint("chat/completions"), "POST", body(request, stream = true), "text/event-stream")
        val stopDisconnect = connection.disconnectOnCancellation()
        try {
            val status = connection.responseCode
            if (status !in 200..299) {
                throw ProviderError.Http(status, "Server returned HTTP $status: ${responseText(connection, status).take(240)}")
            }
            connection.inputStream.bufferedReader().use { reader ->
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val line = reader.readLine() ?: break
                    if (!line.startsWith("data:")) continue
                    val data = line.removePrefix("data:").trim()
                    if (data == "[DONE]") {
                        emit(ChatStreamChunk(done = true))
                        break
                    }
                    val item = try {
                        JSONObject(data)
                    } catch (exception: Exception) {
                        throw ProviderError.Protocol("The server sent an invalid streaming response.", exception)
                    }
                    val choice = item.optJSONArray("choices")?.optJSONObject(0)
                    val delta = choice?.optJSONObject("delta")
                    emit(
                        ChatStreamChunk(
                            delta = delta.text("content"),
                            model = item.optString("model").ifBlank { null },
                            finishReason = choice.text("finish_reason").ifBlank { null },
                            reasoning = reasoning(delta),
                            toolCalls = toolCalls(delta?.optJSONArray("tool_calls")),
                            usage = usage(item),
                        ),
                    )
                }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: ProviderError) {
            throw exception
        } catch (exception: Exception) {
            currentCoroutineContext().ensureActive()
            throw networkError(exception)
        } finally {
            stopDisconnect.dispose()
            connection.disconnect()
        }
    }.flowOn(Dispatchers.IO)

    override suspend fun healthCheck() {
        json(endpoint("models"))
    }

    private fun body(request: ChatRequest, stream: Boolean): JSONObject = JSONObject().apply {
        put("model", request.model)
        put("stream", stream)
        put("temperature", request.temperature.toDouble())
        put(
            "messages",
            JSONArray().apply {
                request.messages.forEach { message ->
                    put(
                        JSONObject().apply {
                            put("role", message.role.name.lowercase())
                            if (message.images.isEmpty()) {
                                put("content", message.content)
                            } else {
                                put(
                                    "content",
                                    JSONArray().apply {
                                        put(JSONObject().put("type", "text").put("text", message.content))
                                        message.images.forEach { image ->
                                            put(
                                                JSONObject()
                                                    .put("type", "image_url")
                                                    .put("image_url", JSONObject().put("url", "data:${image.mimeType};base64,${image.base64Data}")),
                                            )
                                        }
                                    },
                                )
                            }
                            message.name?.let { put("name", it) }
                            message.toolCallId?.let { put("tool_call_id", it) }
                            if (message.toolCalls.isNotEmpty()) {
                                put(
                                    "tool_calls",
                                    JSONArray().apply {
                                        message.toolCalls.forEach { call ->
                                            put(
                                                JSONObject()
                                                    .put("id", call.id)
                                                    .put("type", "function")
                                                    .put("function", JSONObject().put("name", call.function.name).put("arguments", call.function.arguments)),
                                            )
                                        }
                                    },
                                )
                            }
                        },
                    )
                }
            },
        )
        if (request.tools.isNotEmpty()) {
            put(
                "tools",
                JSONArray().apply {
                    request.tools.forEach { tool ->
                        put(
                            JSONObject()
                                .put("type", "function")
                                .put(
                                    "function",
                                    JSONObject()
                                        .put("name", tool.function.name)
                                        .apply { tool.function.description?.let { put("description", it) } }
                                        .put("parameters", jsonObject(tool.function.parametersJson))
                                        .apply { tool.function.strict?.let { put("strict", it) } },
                                ),
                        )
                    }
                },
            )
        }
        when (val choice = request.toolChoice) {
            ToolChoice.Auto -> put("tool_choice", "auto")
            ToolChoice.None -> put("tool_choice", "none")
            is ToolChoice.Function -> put("tool_choice", JSONObject().put("type", "function").put("function", JSONObject().put("name", choice.name)))
            null -> Unit
        }
        request.maxOutputTokens?.let { put("max_tokens", it) }
        if (request.stop.isNotEmpty()) put("stop", JSONArray(request.stop))
    }

    // Servers name the reasoning text either reasoning_content or reasoning.
    private fun reasoning(message: JSONObject?): String =
        message.text("reasoning_content").ifEmpty { message.text("reasoning") }

    // A JSON null reads as "" instead of org.json's "null".
    private fun JSONObject?.text(key: String): String = if (this == null || isNull(key)) "" else optString(key)

    private fun toolCalls(array: JSONArray?): List<ToolCall> = buildList {
        for (index in 0 until (array?.length() ?: 0)) {
            val item = array?.optJSONObject(index) ?: continue
            val function = item.optJSONObject("function") ?: continue
            add(
                ToolCall(
                    item.optString("id").ifBlank { "call_${item.optInt("index", index)}" },
                    FunctionToolCall(function.optString("name"), function.optString("arguments")),
                ),
            )
        }
    }

    private fun usage(payload: JSONObject): TokenUsage? {
        val usage = payload.optJSONObject("usage") ?: return null
        return TokenUsage(
            usage.optInt("prompt_tokens"),
            usage.optInt("completion_tokens"),
            usage.optInt("total_tokens", -1).takeIf { it >= 0 },
        )
    }

    private fun jsonObject(value: String): JSONObject = try {
        JSONObject(value)
    } catch (exception: Exception) {
        throw ProviderError.Configuration("Tool parameters must be JSON objects.")
    }
}
