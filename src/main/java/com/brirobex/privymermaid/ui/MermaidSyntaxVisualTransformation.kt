/*
 * Connects the highlighter to a Compose text field. Each filter pass re-highlights only the plain
 * string with the given comment color, so any spans already on the input are dropped. The identity
 * offset mapping holds because highlighting never inserts or removes characters.
 */
package com.brirobex.privymermaid.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class MermaidSyntaxVisualTransformation(
    private val commentColor: Color,
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText =
        TransformedText(
            text = MermaidSyntaxHighlighter.highlight(text.text, commentColor),
            offsetMapping = OffsetMapping.Identity,
        )
}
