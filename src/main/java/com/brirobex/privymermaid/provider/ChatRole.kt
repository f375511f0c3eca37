/*
 * Lists the four sender roles a chat message can carry.
 */
package com.brirobex.privymermaid.provider

enum class ChatRole {
    SYSTEM,
    USER,
    ASSISTANT,
    TOOL
}
