/*
 * Lists the preview background choices, each with a stored key, a label and a 32-bit colour value.
 */
package com.brirobex.privymermaid.model

enum class PreviewBackground(val rawValue: String, val label: String, val hex: Long) {
    DARK("dark", "Dark", 0xFF0B1220),
    BLACK("black", "Black", 0xFF000000),
    WHITE("white", "White", 0xFFFFFFFF),
    GRAY("gray", "Gray", 0xFF6B7280);

    companion object {
        /**
         * The match on rawValue is exact and case-sensitive, and any unmatched key yields WHITE.
         */
        fun fromRaw(value: String): PreviewBackground =
            entries.firstOrNull { it.rawValue == value } ?: WHITE
    }
}
