/*
 * Lists the selectable LLM backends, where rawValue is the stored key and fromRaw maps any unknown
 * key to OLLAMA.
 */
package com.brirobex.privymermaid.data

enum class LlmEngine(val rawValue: String, val label: String) {
    OLLAMA("ollama", "Ollama"),
    LM_STUDIO("lmstudio", "LM Studio"),
    CUSTOM("custom", "Custom");

    companion object {
        fun fromRaw(raw: String): LlmEngine = entries.firstOrNull { it.rawValue == raw } ?: OLLAMA
    }
}
