/*
 * Builds one CommonMark parser with the GFM tables extension when the object initializes, and
 * reuses it to turn Markdown strings into a node tree.
 */
package com.brirobex.privymermaid.ui

import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.node.Node
import org.commonmark.parser.Parser

internal object PrivyMarkdownParser {
    private val parser =
        Parser
            .builder()
            .extensions(listOf(TablesExtension.create()))
            .build()

    fun parse(markdown: String): Node = parser.parse(markdown)
}
