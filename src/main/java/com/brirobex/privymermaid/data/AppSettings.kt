/*
 * Holds user preferences in one immutable data class, and every field has a default, so a bare
 * AppSettings() is a complete starting configuration.
 */
package com.brirobex.privymermaid.data

import com.brirobex.privymermaid.model.MermaidTheme
import com.brirobex.privymermaid.model.PreviewBackground

/**
 * Change settings with copy(), which keeps every field it does not name.
 */
data class AppSettings(
    val activeDocumentId: String? = null,
    val theme: MermaidTheme = MermaidTheme.MINT,
    val background: PreviewBackground = PreviewBackground.WHITE,
    val llmEngine: LlmEngine = LlmEngine.OLLAMA,
    val ollamaEndpoint: String = "http://192.168.1.10:11434",
    val lmStudioEndpoint: String = "http://10.0.2.2:1234/v1",
    val customEndpoint: String = "",
    val model: String = "qwen2.5-coder:7b",
    val temperature: Float = 0.2f,
    val stream: Boolean = true,
)
