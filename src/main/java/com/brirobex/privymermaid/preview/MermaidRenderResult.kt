/*
 * Carries one render outcome: the SVG markup, the error text and the render id it answers.
 */
package com.brirobex.privymermaid.preview

data class MermaidRenderResult(
    val svg: String,
    val error: String,
    val renderId: Int
)
