/*
 * Holds six colors for rendering Markdown: text, links, code background, quote rail and table
 * border.
 */
package com.brirobex.privymermaid.ui

import androidx.compose.ui.graphics.Color

internal data class MarkdownPalette(
    val text: Color,
    val secondaryText: Color,
    val link: Color,
    val codeBackground: Color,
    val quoteRail: Color,
    val tableBorder: Color,
)
