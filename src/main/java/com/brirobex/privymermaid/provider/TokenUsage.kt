/*
 * Token counts; totalTokens defaults to null rather than being summed.
 */
package com.brirobex.privymermaid.provider

data class TokenUsage(
    val promptTokens: Int,
    val completionTokens: Int,
    val totalTokens: Int? = null,
)
