/*
 * Identifies a model by id; displayName falls back to the id when omitted.
 */
package com.brirobex.privymermaid.provider

data class ProviderModel(
    val id: String,
    val displayName: String = id,
)
