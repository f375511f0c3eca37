package com.brirobex.privymermaid.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brirobex.privymermaid.data.MermaidDocument

internal fun setMenuDocument(state: MutableState<MermaidDocument?>, document: MermaidDocument?) { state.value = document }
internal fun setRenameDocument(state: MutableState<MermaidDocument?>, document: MermaidDocument?) { state.value = document }
internal fun setDeleteDocument(state: MutableState<MermaidDocument?>, document: MermaidDocument?) { state.value = document }

internal val renameLabel: @Composable () -> Unit = { Text("Rename") }
internal val duplicateLabel: @Composable () -> Unit = { Text("Duplicate") }
internal val deleteLabel: @Composable () -> Unit = { Text("Delete") }
