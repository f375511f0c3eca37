/*
 * Lists the Mermaid theme choices, each pairing a stored raw key with a display label.
 */
package com.brirobex.privymermaid.model

enum class MermaidTheme(val rawValue: String, val label: String) {
    DEFAULT("default", "Default"),
    DARK("dark", "Dark"),
    FOREST("forest", "Forest"),
    NEUTRAL("neutral", "Neutral"),
    BASE("base", "Base"),
    OCEAN("ocean", "Ocean"),
    SUNSET("sunset", "Sunset"),
    CANDY("candy", "Candy"),
    MINT("mint", "Mint"),        // 默认主题
    MIDNIGHT("midnight", "Midnight");

    companion object {
        /**
         * The match on rawValue is exact and case-sensitive, so "Dark" or any unknown key falls
         * back to MINT, not DEFAULT.
         */
        fun fromRaw(value: String): MermaidTheme =
            entries.firstOrNull { it.rawValue == value } ?: MINT
    }
}
