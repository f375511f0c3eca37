// Stand-in for a local LLM server (Ollama, LM Studio or another OpenAI-compatible one), on
// 127.0.0.1. It speaks Ollama's /api/tags and /api/chat (JSON or NDJSON stream) and the
// OpenAI-compatible /v1/models and /v1/chat/completions (JSON or server-sent events). It lists the
// models it was started with, answers 401 when started with a token that a request lacks, and
// computes every answer from the request: the words of the last user message become a Mermaid
// flowchart, and the reasoning tells what it read.
package com.brirobex.privymermaid.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class LlmServer(port: Int = 0, private val models: List<String>, private val token: String? = null) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (token != null && exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return send(exchange, 401, JSONObject().put("error", "unauthorized"))
        }
        val path = exchange.requestURI.path.trimEnd('/')
        when ("${exchange.requestMethod} $path") {
            "GET /api/tags" -> send(exchange, 200, JSONObject().put("models", JSONArray(models.map { JSONObject().put("name", it).put("model", it) })))
            "GET /v1/models" -> send(exchange, 200, JSONObject().put("object", "list").put("data", JSONArray(models.map { JSONObject().put("id", it).put("object", "model") })))
            "POST /api/chat" -> chat(exchange, openAi = false)
            "POST /v1/chat/completions" -> chat(exchange, openAi = true)
            else -> send(exchange, 404, JSONObject().put("error", "no route for $path"))
        }
    }

    private fun chat(exchange: HttpExchange, openAi: Boolean) {
        val request = JSONObject(exchange.requestBody.bufferedReader().readText())
        val model = request.optString("model")
        if (model !in models) return send(exchange, 404, JSONObject().put("error", "model '$model' not found"))
        val messages = request.getJSONArray("messages")
        var prompt = ""
        var images = 0
        for (index in 0 until messages.length()) {
            val message = messages.getJSONObject(index)
            val content = message.opt("content")
            val text = if (content is JSONArray) {
                (0 until content.length()).map { content.getJSONObject(it) }.onEach { if (it.optString("type") == "image_url") images++ }
                    .filter { it.optString("type") == "text" }.joinToString(" ") { it.optString("text") }
            } else {
                content?.toString().orEmpty()
            }
            images += message.optJSONArray("images")?.length() ?: 0
            if (message.optString("role") == "user") prompt = text
        }
        val words = prompt.split(Regex("\\W+")).filter { it.isNotEmpty() }
        val answer = "flowchart LR\n  " + words.ifEmpty { listOf("empty") }.withIndex().joinToString(" --> ") { "N${it.index}[${it.value}]" }
        val reasoning = "Read ${messages.length()} messages with $images images; the last question has ${words.size} words."
        // The token counts are a quarter of the character length of the messages JSON and of the
        // answer. A real server reports counts from its tokenizer instead.
        val counts = messages.toString().length / 4 to answer.length / 4
        // Ollama streams unless told otherwise; OpenAI-compatible servers do not.
        if (!request.optBoolean("stream", !openAi)) {
            return send(exchange, 200, if (openAi) openAiReply(model, answer, reasoning, counts) else ollamaReply(model, answer, reasoning, counts))
        }
        exchange.responseHeaders.add("Content-Type", if (openAi) "text/event-stream" else "application/x-ndjson")
        exchange.sendResponseHeaders(200, 0)
        val pieces = reasoning.split(Regex("(?<= )")).map { it to true } + answer.split(Regex("(?<=[ \\n])")).map { it to false }
        exchange.responseBody.bufferedWriter().use { out ->
            pieces.forEach { (piece, isReasoning) ->
                if (openAi) {
                    val delta = JSONObject().put(if (isReasoning) "reasoning_content" else "content", piece)
                    out.write("data: ${JSONObject().put("model", model).put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", delta)))}\n\n")
                } else {
                    val message = JSONObject().put("role", "assistant").put("content", if (isReasoning) "" else piece).put("thinking", if (isReasoning) piece else "")
                    out.write("${JSONObject().put("model", model).put("message", message).put("done", false)}\n")
                }
                out.flush()
            }
            if (openAi) {
                val last = JSONObject().put("model", model).put("usage", usage(counts))
                    .put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", JSONObject()).put("finish_reason", "stop")))
                out.write("data: $last\n\ndata: [DONE]\n\n")
            } else {
                out.write("${ollamaReply(model, "", "", counts)}\n")
            }
        }
    }

    private fun ollamaReply(model: String, answer: String, reasoning: String, counts: Pair<Int, Int>) = JSONObject()
        .put("model", model)
        .put("message", JSONObject().put("role", "assistant").put("content", answer).put("thinking", reasoning))
        .put("done", true).put("done_reason", "stop")
        .put("prompt_eval_count", counts.first).put("eval_count", counts.second)

    private fun openAiReply(model: String, answer: String, reasoning: String, counts: Pair<Int, Int>) = JSONObject()
        .put("object", "chat.completion").put("model", model).put("usage", usage(counts))
        .put(
            "choices",
            JSONArray().put(
                JSONObject().put("index", 0).put("finish_reason", "stop")
                    .put("message", JSONObject().put("role", "assistant").put("content", answer).put("reasoning_content", reasoning)),
            ),
        )

    private fun usage(counts: Pair<Int, Int>) = JSONObject()
        .put("prompt_tokens", counts.first).put("completion_tokens", counts.second).put("total_tokens", counts.first + counts.second)

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** Starts the stand-in: --port 11434 --models a,b [--token secret]. It runs until stopped. */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val server = LlmServer(
        options["port"]?.toInt() ?: 11434,
        options["models"]?.split(',')?.filter { it.isNotBlank() } ?: listOf("stand-in-model"),
        options["token"],
    ).start()
    println("LLM stand-in on ${server.url} (Ollama: ${server.url}, OpenAI-compatible: ${server.url}/v1)")
}
