/*
 * Holds one image for a chat message as base64 text along with its MIME type.
 */
package com.brirobex.privymermaid.provider

data class ChatImage(
    val mimeType: String,
    val base64Data: String
)
