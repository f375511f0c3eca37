/*
 * Turns Mermaid source into a styled AnnotatedString by coloring keyword matches and comment
 * lines, without changing any character. A fixed list of rules is built once when the object
 * initializes; each rule pairs one compiled keyword pattern with a color and weight. highlight
 * appends the raw text, adds a span for every match of every rule in list order, and then adds
 * comment spans last. Because spans are only added, offsets in the result equal offsets in the
 * input, which the visual transformation depends on.
 */
package com.brirobex.privymermaid.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight

internal object MermaidSyntaxHighlighter {
    /**
     * Each of these nine colors belongs to exactly one rule below, in the same order as the rules
     * are listed.
     */
    internal val DiagramPurple = Color(0xFFAF52DE)
    internal val DirectionOrange = Color(0xFFFF9500)
    internal val ControlBlue = Color(0xFF007AFF)
    internal val StylingPink = Color(0xFFFF2D55)
    internal val GanttTeal = Color(0xFF5AC8FA)
    internal val GitBrown = Color(0xFFA2845E)
    internal val RequirementRed = Color(0xFFFF3B30)
    internal val C4Indigo = Color(0xFF5856D6)
    internal val ArchitectureGreen = Color(0xFF34C759)

    /**
     * One keyword group: the compiled pattern that finds its words, and the style given to every
     * match.
     */
    private data class Rule(
        val regex: Regex,
        val color: Color,
        val weight: FontWeight,
    )

    private fun rule(
        keywords: List<String>,
        color: Color,
        weight: FontWeight,
    ): Rule {
        // Longest keywords first so alternation prefers the longest match; the
        // lookarounds keep keywords from matching inside longer identifiers.
        val alternation =
            keywords
                .distinct()
                .sortedWith(compareByDescending<String> { it.length }.thenBy { it })
                .joinToString("|") { Regex.escape(it) }
        // The boundary class includes '-' and '_', so in "stateDiagram-v2" the bare "stateDiagram"
        // cannot match because '-' follows it, and in "my_graph" the word "graph" is rejected
        // because '_' precedes it. Matching is case sensitive, so "Graph" is not styled. An empty
        // keyword list would leave an empty group that matches zero-width at word boundaries, so
        // every call below passes at least one keyword.
        val regex = Regex("(?<![A-Za-z0-9_-])(?:$alternation)(?![A-Za-z0-9_-])")
        return Rule(regex = regex, color = color, weight = weight)
    }

    /**
     * Rules apply in this list order, and a word that appears in two lists gets both spans. For
     * example, "C4Context" is first styled purple and bold, then the later C4 rule lays indigo and
     * semibold over it. Matching ignores context, so common words such as "in", "text" or "end"
     * are also styled inside node labels.
     */
    private val rules =
        listOf(
            rule(
                listOf(
                    "architecture-beta",
                    "block-beta",
                    "classDiagram",
                    "C4Component",
                    "C4Container",
                    "C4Context",
                    "C4Deployment",
                    "C4Dynamic",
                    "erDiagram",
                    "flowchart",
                    "flowchart-elk",
                    "gantt",
                    "gitGraph",
                    "graph",
                    "journey",
                    "kanban",
                    "mindmap",
                    "packet-beta",
                    "pie",
                    "quadrantChart",
                    "radar-beta",
                    "requirementDiagram",
                    "sankey-beta",
                    "sequenceDiagram",
                    "stateDiagram",
                    "stateDiagram-v2",
                    "timeline",
                    "treemap",
                    "xychart-beta",
                ),
                DiagramPurple,
                FontWeight.Bold,
            ),
            rule(
                listOf("BT", "LR", "RL", "TB", "TD", "direction", "left", "right", "reverse"),
                DirectionOrange,
                FontWeight.SemiBold,
            ),
            rule(
                listOf(
                    "activate",
                    "active",
                    "after",
                    "alt",
                    "and",
                    "as",
                    "autonumber",
                    "box",
                    "break",
                    "choice",
                    "create",
                    "critical",
                    "deactivate",
                    "destroy",
                    "else",
                    "end",
                    "fork",
                    "group",
                    "join",
                    "loop",
                    "merge",
                    "note",
                    "of",
                    "opt",
                    "option",
                    "over",
                    "par",
                    "participant",
                    "state",
                    "then",
                    "until",
                ),
                ControlBlue,
                FontWeight.SemiBold,
            ),
            rule(
                listOf(
                    "accDescr",
                    "accDescription",
                    "accTitle",
                    "callback",
                    "class",
                    "classDef",
                    "click",
                    "default",
                    "href",
                    "link",
                    "links",
                    "linkStyle",
                    "style",
                    "title",
                ),
                StylingPink,
                FontWeight.SemiBold,
            ),
            rule(
                listOf(
                    "axisFormat",
                    "bar",
                    "crit",
                    "dateFormat",
                    "done",
                    "inclusiveEndDates",
                    "milestone",
                    "quadrant-1",
                    "quadrant-2",
                    "quadrant-3",
                    "quadrant-4",
                    "section",
                    "showData",
                    "tickInterval",
                    "todayMarker",
                    "weekday",
                    "weekend",
                    "x-axis",
                    "y-axis",
                ),
                GanttTeal,
                FontWeight.SemiBold,
            ),
            rule(
                listOf("branch", "checkout", "cherry-pick", "commit"),
                GitBrown,
                FontWeight.SemiBold,
            ),
            rule(
                listOf(
                    "analysis",
                    "contains",
                    "copies",
                    "demonstration",
                    "dependency",
                    "derives",
                    "details",
                    "functionalRequirement",
                    "high",
                    "id",
                    "inspection",
                    "interfaceRequirement",
                    "low",
                    "medium",
                    "non-functionalRequirement",
                    "performanceRequirement",
                    "physicalRequirement",
                    "refines",
                    "requirement",
                    "risk",
                    "satisfies",
                    "test",
                    "traces",
                    "type",
                    "verifies",
                    "verifymethod",
                ),
                RequirementRed,
                FontWeight.SemiBold,
            ),
            rule(
                listOf(
                    "C4Component",
                    "C4Container",
                    "C4Context",
                    "C4Deployment",
                    "C4Dynamic",
                    "Component",
                    "ComponentDb",
                    "ComponentQueue",
                    "Container",
                    "ContainerDb",
                    "ContainerQueue",
                    "Container_Boundary",
                    "Deployment_Node",
                    "Enterprise_Boundary",
                    "Person",
                    "Person_Ext",
                    "Rel",
                    "Rel_Back",
                    "Rel_Down",
                    "Rel_Left",
                    "Rel_Right",
                    "Rel_Up",
                    "System",
                    "SystemDb",
                    "SystemQueue",
                    "System_Boundary",
                    "UpdateElementStyle",
                    "UpdateLayoutConfig",
                    "UpdateRelStyle",
                ),
                C4Indigo,
                FontWeight.SemiBold,
            ),
            rule(
                listOf(
                    "basis",
                    "columns",
                    "deployment",
                    "edge",
                    "element",
                    "excludes",
                    "fast",
                    "in",
                    "junction",
                    "line",
                    "namespace",
                    "order",
                    "properties",
                    "service",
                    "slow",
                    "space",
                    "subgraph",
                    "tag",
                    "text",
                ),
                ArchitectureGreen,
                FontWeight.SemiBold,
            ),
        )

    /**
     * MULTILINE makes ^ and $ match at each line. Only lines whose first non-blank characters are
     * %% match, so "A --> B %% x" gets no comment span. Because \s also matches line breaks, a
     * span can begin on blank lines just before the comment.
     */
    private val commentRegex = Regex("""^\s*%%.*$""", setOf(RegexOption.MULTILINE))

    /**
     * Every call scans the whole source once per rule and once more for comments, so the cost
     * grows with text length times the number of rules.
     */
    internal fun highlight(
        source: String,
        commentColor: Color,
    ): AnnotatedString =
        buildAnnotatedString {
            // The unchanged text goes in first so that match ranges, which are computed on source,
            // point at the same characters in the builder.
            append(source)
            for (rule in rules) {
                // IntRange.last is inclusive while addStyle's end is exclusive. For example, "pie"
                // at the start of the text matches 0..2, and the span runs from 0 to 3.
                rule.regex.findAll(source).forEach { match ->
                    addStyle(
                        style = SpanStyle(color = rule.color, fontWeight = rule.weight),
                        start = match.range.first,
                        end = match.range.last + 1,
                    )
                }
            }
            // Comment spans are added after all keyword spans so their color lies over keyword
            // colors inside %% lines. Because this style sets only a color, a keyword's bold or
            // semibold weight still shows inside a comment.
            commentRegex.findAll(source).forEach { match ->
                addStyle(
                    style = SpanStyle(color = commentColor),
                    start = match.range.first,
                    end = match.range.last + 1,
                )
            }
        }
}
