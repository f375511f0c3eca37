/*
 * Supplies a fixed light Material 3 color scheme built around one blue primary and applies it to
 * the composable content passed in.
 */
package com.brirobex.privymermaid.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val PrivyBlue = Color(0xFF0A84FF)

/**
 * Roles not set here keep the defaults of lightColorScheme.
 */
private val PrivyColorScheme = lightColorScheme(
    primary = PrivyBlue,
    onPrimary = Color.White,
    surface = Color.White,
    onSurface = Color(0xFF111111),
    surfaceVariant = Color(0xFFF2F2F7)
)

val SegmentedTrack = Color(0xFFE5E5EA)
val PreviewDark = Color(0xFF0B1220)

@Composable
fun PrivyMermaidTheme(content: @Composable () -> Unit) {
    // Typography and shapes are not passed, so the defaults of MaterialTheme apply.
    MaterialTheme(
        colorScheme = PrivyColorScheme,
        content = content
    )
}
