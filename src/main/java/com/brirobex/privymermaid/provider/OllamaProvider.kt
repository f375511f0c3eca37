/*
 * Talks to an Ollama-style HTTP server: it lists models from api/tags, sends chat requests to
 * api/chat, and reuses api/tags as a health probe. Chat replies arrive either as one JSON object
 * or as newline-delimited JSON records. Both chat paths build the request with body and read
 * replies through the shared toolCalls and usage helpers, so the two paths map fields the same
 * way.
 */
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

class OllamaProvider(
    endpoint: String,
    token: String = "",
) : HttpProviderSupport(endpoint, token), LlmProvider {
    override suspend fun models(): List<ProviderModel> {
        val json = json(endpoint("api/tags"))
        // A reply without a models array yields an empty list rather than an error.
        val array = json.optJSONArray("models") ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // Falls back to the model key when name is blank; entries with neither are
                // skipped.
                val name = item.optString("name").ifBlank { item.optString("model") }
                if (name.isNotBlank()) add(ProviderModel(name))
            }
        }
    }

    override suspend fun chat(request: ChatRequest): ChatResponse {
        // The model is validated before any network traffic is started.
        requireModel(request.model)
        val json = json(endpoint("api/chat"), "POST", body(request, stream = false))
        val message = json.optJSONObject("message")
        return ChatResponse(
            content = message?.optString("content").orEmpty(),
            model = json.optString("model", request.model),
            finishReason = json.optString("done_reason").ifBlank { null },
            reasoning = message?.optString("thinking").orEmpty(),
            toolCalls = toolCalls(message?.optJSONArray("tool_calls")),
            usage = usage(json),
        )
    }

    override fun chatStream(request: ChatRequest): Flow<ChatStreamChunk> = flow {
        requireModel(request.model)
        val connection = open(endpoint("api/chat"), "POST", body(request, stream = true), "application/x-ndjson")
        // Registered so that cancelling the collector disconnects the connection, which can
        // unblock a readLine stuck waiting on the server; it is disposed in the finally block.
        val stopDisconnect = connection.disconnectOnCancellation()
        try {
            val status = connection.responseCode
            // For a non-2xx status, the error text is cut to 240 characters so a large error page
            // does not flood the message.
            if (status !in 200..299) {
                throw ProviderError.Http(status, "Server returned HTTP $status: ${responseText(connection, status).take(240)}")
            }
            connection.inputStream.bufferedReader().use { reader ->
                while (true) {
                    // Checked on every line, so a cancelled collector stops reading even while the
                    // server keeps sending.
                    currentCoroutineContext().ensureActive()
                    // The flow ends only when the server closes the stream; a record with done
                    // true is emitted like any other and does not stop the loop.
                    val line = reader.readLine() ?: break
                    // Blank lines between NDJSON records are skipped rather than parsed.
                    if (line.isBlank()) continue
                    val item = try {
                        JSONObject(line)
                    } catch (exception: Exception) {
                        throw ProviderError.Protocol("Ollama sent an invalid streaming response.", exception)
                    }
                    val message = item.optJSONObject("message")
                    emit(
                        ChatStreamChunk(
                            delta = message?.optString("content").orEmpty(),
                            model = item.optString("model").ifBlank { null },
                            done = item.optBoolean("done", false),
                            finishReason = item.optString("done_reason").ifBlank { null },
                            reasoning = message?.optString("thinking").orEmpty(),
                            toolCalls = toolCalls(message?.optJSONArray("tool_calls")),
                            usage = usage(item),
                        ),
                    )
                }
            }
        } catch (exception: CancellationException) {
            // Cancellation and provider errors are rethrown unchanged so the generic catch below
            // does not wrap them as network errors.
            throw exception
        } catch (exception: ProviderError) {
            throw exception
        } catch (exception: Exception) {
            // A failure caused by cancellation, such as a stream closed by the disconnect hook,
            // surfaces as cancellation instead of a network error.
            currentCoroutineContext().ensureActive()
            throw networkError(exception)
        } finally {
            stopDisconnect.dispose()
            connection.disconnect()
        }
    }.flowOn(Dispatchers.IO)

    override suspend fun healthCheck() {
        // The parsed result is discarded; reaching this line without an exception is the success
        // signal.
        json(endpoint("api/tags"))
    }

    private fun body(request: ChatRequest, stream: Boolean): JSONObject = JSONObject().apply {
        put("model", request.model)
        put("stream", stream)
        put(
            "messages",
            JSONArray().apply {
                request.messages.forEach { message ->
                    put(
                        JSONObject().apply {
                            // The role's name is lowercased, so USER would be sent as user.
                            put("role", message.role.name.lowercase())
                            put("content", message.content)
                            // A message's name is sent under the tool_name key.
                            message.name?.let { put("tool_name", it) }
                            if (message.toolCalls.isNotEmpty()) {
                                put(
                                    "tool_calls",
                                    JSONArray().apply {
                                        message.toolCalls.forEach { call ->
                                            put(
                                                JSONObject().put(
                                                    "function",
                                                    JSONObject()
                                                        .put("name", call.function.name)
                                                        .put("arguments", jsonObject(call.function.arguments)),
                                                ),
                                            )
                                        }
                                    },
                                )
                            }
                            if (message.images.isNotEmpty()) {
                                put(
                                    "images",
                                    JSONArray().apply { message.images.forEach { put(it.base64Data) } },
                                )
                            }
                        },
                    )
                }
            },
        )
        // The tools key is left out entirely when no tools are given.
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
                                        .put("parameters", jsonObject(tool.function.parametersJson)),
                                ),
                        )
                    }
                },
            )
        }
        // The options object is always created with temperature; the next two lines look it up
        // again to add num_predict and stop only when they are set.
        put("options", JSONObject().put("temperature", request.temperature))
        request.maxOutputTokens?.let { getJSONObject("options").put("num_predict", it) }
        if (request.stop.isNotEmpty()) getJSONObject("options").put("stop", JSONArray(request.stop))
    }

    private fun toolCalls(array: JSONArray?): List<ToolCall> = buildList {
        // A null array counts as length zero, giving an empty list.
        for (index in 0 until (array?.length() ?: 0)) {
            val item = array?.optJSONObject(index) ?: continue
            val function = item.optJSONObject("function") ?: continue
            // Entries without a function or name are skipped, but the index keeps counting, so
            // valid entries at 0 and 2 become call_0 and call_2; ids restart in every response or
            // chunk.
            val name = function.optString("name").ifBlank { continue }
            // An argument object is serialized back to a string, and a missing one becomes {}.
            add(ToolCall("call_$index", FunctionToolCall(name, function.opt("arguments")?.toString() ?: "{}")))
        }
    }

    // Usage is reported only when both counters are present.
    private fun usage(payload: JSONObject): TokenUsage? {
        // The -1 fallback marks a counter as absent; with 12 and 30 the total is 42.
        val prompt = payload.optInt("prompt_eval_count", -1)
        val output = payload.optInt("eval_count", -1)
        return if (prompt >= 0 && output >= 0) TokenUsage(prompt, output, prompt + output) else null
    }

    private fun jsonObject(value: String): JSONObject = try {
        JSONObject(value)
    } catch (exception: Exception) {
        // Arrays and malformed text both land here, and the parse exception is not attached as a
        // cause.
        throw ProviderError.Configuration("Tool parameters and tool-call arguments must be JSON objects.")
    }
}
