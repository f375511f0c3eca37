/*
 * Renders a Markdown string as Compose UI by parsing it once per string and walking the resulting
 * commonmark tree. MarkdownBlock turns each block node into a composable and recurses through
 * MarkdownBlocks for block quotes, list items and unknown containers. Each paragraph, heading and
 * table cell is flattened into a single AnnotatedString, where link spans carry URL annotations
 * that ClickableText looks up on tap. A palette built from the Material color scheme is passed
 * down the whole tree, and block quotes pass a copy with a dimmer text color. The Node.children
 * extension turns commonmark's sibling chains into plain lists for all of this traversal.
 */
package com.brirobex.privymermaid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TableRow
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.Image
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.ThematicBreak

/**
 * Tag shared by appendLink, which writes link destinations, and InlineMarkdown's click handler,
 * which reads them back; both must use the same string.
 */
private const val UrlAnnotationTag = "markdown-url"

@Composable
fun MarkdownMessage(
    markdown: String,
    modifier: Modifier = Modifier
) {
    // Keyed on the raw string, so recomposition reuses the parsed tree until the markdown text
    // itself changes.
    val document = remember(markdown) { PrivyMarkdownParser.parse(markdown) }
    val colors = MaterialTheme.colorScheme
    val palette = MarkdownPalette(
        text = colors.onSurface,
        secondaryText = colors.onSurfaceVariant,
        link = colors.primary,
        codeBackground = colors.surfaceVariant.copy(alpha = 0.64f),
        tableBorder = colors.onSurfaceVariant.copy(alpha = 0.40f),
        quoteRail = colors.onSurfaceVariant.copy(alpha = 0.30f)
    )

    // One SelectionContainer around every block lets a selection span several paragraphs, list
    // items and code blocks.
    SelectionContainer {
        MarkdownBlocks(
            nodes = document.children,
            palette = palette,
            modifier = modifier
        )
    }
}

@Composable
private fun MarkdownBlocks(
    nodes: List<Node>,
    palette: MarkdownPalette,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    // Compact spacing (4.dp instead of 8.dp) is used for nested content inside quotes and list
    // items, keeping it tighter than top-level blocks.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp)
    ) {
        nodes.forEach { node -> MarkdownBlock(node = node, palette = palette, compact = compact) }
    }
}

@Composable
private fun MarkdownBlock(
    node: Node,
    palette: MarkdownPalette,
    compact: Boolean
) {
    // HtmlBlock renders nothing, so raw HTML in the source is dropped instead of shown as text.
    when (node) {
        is Paragraph -> InlineMarkdown(node.children, paragraphStyle(palette), palette.link)
        is Heading -> InlineMarkdown(node.children, headingStyle(node.level, palette), palette.link)
        is BlockQuote -> Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .fillMaxHeight()
                    .background(palette.quoteRail, RoundedCornerShape(2.dp))
            )
            Spacer(Modifier.width(10.dp))
            MarkdownBlocks(
                nodes = node.children,
                palette = palette.copy(text = palette.secondaryText),
                compact = true,
                modifier = Modifier.weight(1f)
            )
        }
        is BulletList -> MarkdownList(
            items = node.children.filterIsInstance<ListItem>(),
            palette = palette,
            orderedStart = null
        )
        is OrderedList -> MarkdownList(
            items = node.children.filterIsInstance<ListItem>(),
            palette = palette,
            orderedStart = node.startNumber
        )
        is FencedCodeBlock -> MarkdownCodeBlock(node.literal, node.info, palette)
        is IndentedCodeBlock -> MarkdownCodeBlock(node.literal, "", palette)
        is TableBlock -> MarkdownTable(node, palette)
        is ThematicBreak -> Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .height(1.dp)
                .background(palette.tableBorder)
        )
        is HtmlBlock -> Unit
        else -> {
            // Preserve unknown block containers rather than losing their inline/block children.
            if (node.firstChild != null) {
                // An unknown container with no children, or an unknown leaf block, produces no
                // output at all.
                MarkdownBlocks(node.children, palette, compact = compact)
            }
        }
    }
}

@Composable
private fun MarkdownList(
    items: List<ListItem>,
    palette: MarkdownPalette,
    orderedStart: Int?
) {
    // Each item gets a fixed 24.dp marker column, so wrapped item text lines up under the first
    // line rather than under the marker.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        items.forEachIndexed { index, item ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // An ordered list starting at 3 numbers its second item (index 1) as "4."; a null
                // start means a bullet list and gives "•".
                val marker = orderedStart?.let { "${it + index}." } ?: "•"
                Text(
                    text = marker,
                    modifier = Modifier.width(24.dp),
                    style = paragraphStyle(palette),
                    color = palette.text
                )
                // Item children are rendered as blocks, so nested lists and paragraphs inside an
                // item recurse through MarkdownBlock.
                MarkdownBlocks(
                    nodes = item.children,
                    palette = palette,
                    compact = true,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

@Composable
private fun MarkdownCodeBlock(
    code: String,
    info: String,
    palette: MarkdownPalette
) {
    // Only the first word of the info string counts: "Mermaid title" becomes "mermaid", and an
    // empty info (every indented block) gives "", which is never highlighted.
    val language = info.trim().substringBefore(' ').lowercase()
    // Highlighting is cached per code, language and secondaryText color, so a theme change
    // rebuilds it.
    val highlighted = remember(code, language, palette.secondaryText) {
        if (language == "mermaid" || language == "mmd") {
            MermaidSyntaxHighlighter.highlight(code, palette.secondaryText)
        } else {
            AnnotatedString(code)
        }
    }

    // Code is not wrapped; horizontalScroll comes before padding, so long lines scroll sideways
    // and the padding scrolls with them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.codeBackground, RoundedCornerShape(8.dp))
            .horizontalScroll(rememberScrollState())
            .padding(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = highlighted,
            color = palette.text,
            style = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp, lineHeight = 16.sp)
        )
    }
}

@Composable
private fun MarkdownTable(table: TableBlock, palette: MarkdownPalette) {
    // Rows are collected depth-first, so header rows come before body rows, and rowIndex 0 is the
    // first header row.
    val rows = collectTableRows(table)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .border(1.dp, palette.tableBorder, RoundedCornerShape(8.dp))
    ) {
        rows.forEachIndexed { rowIndex, row ->
            Row(verticalAlignment = Alignment.Top) {
                // Each child of a row is treated as a cell; cells are not aligned to shared column
                // widths, only clamped between 128.dp and 240.dp each.
                row.children.forEach { cell ->
                    Box(
                        modifier = Modifier
                            .widthIn(min = 128.dp, max = 240.dp)
                            .border(0.5.dp, palette.tableBorder)
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        InlineMarkdown(
                            nodes = cell.children,
                            style = paragraphStyle(palette).copy(
                                fontWeight = if (rowIndex == 0) FontWeight.SemiBold else FontWeight.Normal
                            ),
                            linkColor = palette.link
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun InlineMarkdown(
    nodes: List<Node>,
    style: TextStyle,
    linkColor: Color
) {
    val uriHandler = LocalUriHandler.current
    // children builds a new list on every call, but List equality compares elements, so the cache
    // holds while the same node objects come back.
    val annotated = remember(nodes, style, linkColor) {
        markdownAnnotatedString(nodes, style, linkColor)
    }

    ClickableText(
        text = annotated,
        style = style,
        onClick = { offset ->
            val url = annotated.getStringAnnotations(UrlAnnotationTag, offset, offset)
                .firstOrNull()
                ?.item
                ?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
            if (url != null) uriHandler.openUri(url)
        }
    )
}

private fun markdownAnnotatedString(
    nodes: List<Node>,
    style: TextStyle,
    linkColor: Color
): AnnotatedString = buildAnnotatedString {
    nodes.forEach { node -> appendInlineNode(node, style, linkColor) }
}

private fun AnnotatedString.Builder.appendInlineNode(
    node: Node,
    style: TextStyle,
    linkColor: Color
) {
    when (node) {
        is org.commonmark.node.Text -> append(node.literal)
        is SoftLineBreak -> append('\n')
        is HardLineBreak -> append('\n')
        is Code -> {
            withStyle(
                SpanStyle(
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    background = Color(0x1A808080)
                )
            ) {
                append(node.literal)
            }
        }
        is Emphasis -> {
            withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                // Children recurse with the italic style pushed, so nested emphasis, code and
                // links combine their span styles.
                node.children.forEach { appendInlineNode(it, style, linkColor) }
            }
        }
        is StrongEmphasis -> {
            withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                node.children.forEach { appendInlineNode(it, style, linkColor) }
            }
        }
        is Link -> appendLink(node.destination, linkColor) {
            node.children.forEach { appendInlineNode(it, style, linkColor) }
        }
        is Image -> {
            appendLink(node.destination, linkColor) {
                node.children.forEach { appendInlineNode(it, style, linkColor) }
            }
        }
        is HtmlInline -> Unit
        else -> node.children.forEach { appendInlineNode(it, style, linkColor) }
    }
}

private fun AnnotatedString.Builder.appendLink(
    destination: String,
    linkColor: Color,
    content: AnnotatedString.Builder.() -> Unit
) {
    // The current length marks where the link text starts, so the annotation covers exactly what
    // content() appends.
    val start = length
    pushStyle(
        SpanStyle(
            color = linkColor,
            textDecoration = TextDecoration.Underline
        )
    )
    content()
    pop()
    // A link with no visible text gets no annotation, which also avoids an empty annotation range.
    if (length > start) addStringAnnotation(UrlAnnotationTag, destination, start, length)
}

private fun paragraphStyle(palette: MarkdownPalette) = TextStyle(
    color = palette.text,
    fontSize = 14.sp,
    lineHeight = 20.sp
)

/**
 * Levels 1 to 3 grow the size, level 4 only adds weight to body size, and any other level (5 is
 * 13.sp) shrinks; levels 6 and above also switch to secondaryText.
 */
private fun headingStyle(level: Int, palette: MarkdownPalette) = when (level) {
    1 -> paragraphStyle(palette).copy(fontSize = 20.sp, lineHeight = 25.sp, fontWeight = FontWeight.Bold)
    2 -> paragraphStyle(palette).copy(fontSize = 18.sp, lineHeight = 23.sp, fontWeight = FontWeight.SemiBold)
    3 -> paragraphStyle(palette).copy(fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold)
    4 -> paragraphStyle(palette).copy(fontWeight = FontWeight.SemiBold)
    5 -> paragraphStyle(palette).copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    else -> paragraphStyle(palette).copy(
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        color = palette.secondaryText
    )
}

/**
 * Copies the firstChild/next chain into a new list on every access, so changes to the tree
 * afterwards do not affect a list that was already returned.
 */
private val Node.children: List<Node>
    get() {
        val result = mutableListOf<Node>()
        var child = firstChild
        while (child != null) {
            result.add(child)
            child = child.next
        }
        return result
    }

/**
 * Recurses through non-row children such as head and body sections, flattening all TableRow nodes
 * in document order; a TableRow found is not searched further.
 */
private fun collectTableRows(node: Node): List<TableRow> {
    val rows = mutableListOf<TableRow>()
    node.children.forEach { child ->
        when (child) {
            is TableRow -> rows.add(child)
            else -> rows.addAll(collectTableRows(child))
        }
    }
    return rows
}
