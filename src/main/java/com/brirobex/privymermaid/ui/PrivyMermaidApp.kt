package com.brirobex.privymermaid.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brirobex.privymermaid.data.LlmEngine
import com.brirobex.privymermaid.data.MermaidDocument
import com.brirobex.privymermaid.model.MermaidTheme
import com.brirobex.privymermaid.model.PreviewBackground
import com.brirobex.privymermaid.model.freeTemplates
import com.brirobex.privymermaid.preview.MermaidJsBridge
import com.brirobex.privymermaid.provider.ChatRole
import com.brirobex.privymermaid.ui.theme.PreviewDark
import com.brirobex.privymermaid.ui.theme.SegmentedTrack
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// Debounced commit: pushes the text to the view model only if the draft
// still holds it after the wait.
private suspend fun commitDraft(
    newText: String,
    viewModel: AppViewModel,
    document: MermaidDocument,
    draft: MutableState<String>,
) {
    delay(300)
    // A newer edit during the wait changes the draft, so this stale text is dropped.
    if (newText == draft.value) viewModel.updateText(document, newText)
}

/** Name under which the preview page reaches MermaidJsBridge. */
internal const val PREVIEW_BRIDGE = "PrivyMermaidBridge"

@Composable
fun PrivyMermaidApp(viewModel: AppViewModel) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = viewModel::toggleLibrary) { Text("Library") }
            Text(state.activeDocument?.name.orEmpty(), style = MaterialTheme.typography.titleMedium)
        }
        Row(Modifier.fillMaxWidth().padding(8.dp).background(SegmentedTrack, RoundedCornerShape(8.dp)).padding(2.dp)) {
            WorkspaceTab.entries.forEach { tab ->
                Text(
                    tab.name.lowercase().replaceFirstChar { it.uppercase() },
                    Modifier.weight(1f)
                        .background(if (state.tab == tab) MaterialTheme.colorScheme.surface else Color.Transparent, RoundedCornerShape(6.dp))
                        .selectable(state.tab == tab) { viewModel.selectTab(tab) }
                        .padding(8.dp),
                    textAlign = TextAlign.Center,
                )
            }
        }
        val document = state.activeDocument
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                state.libraryVisible -> LibraryPanel(viewModel, state)
                document == null -> Unit
                state.tab == WorkspaceTab.PREVIEW -> PreviewPanel(viewModel, state, document)
                state.tab == WorkspaceTab.SOURCE -> SourceEditor(viewModel, document)
                else -> ProPanel(viewModel, state)
            }
        }
    }
}

@Composable
private fun LibraryPanel(viewModel: AppViewModel, state: WorkspaceUiState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val closer = libraryCloser(viewModel)
    val menuDocument = remember { mutableStateOf<MermaidDocument?>(null) }
    val renameDocument = remember { mutableStateOf<MermaidDocument?>(null) }
    val deleteDocument = remember { mutableStateOf<MermaidDocument?>(null) }
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importTextFile(context, uri, viewModel); closer() }
    }
    val documents = state.documents
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { viewModel.create(); closer() }) { Text("New") }
            OutlinedButton(onClick = { importer.launch(arrayOf("text/*", "text/vnd.mermaid")) }) { Text("Import") }
        }
        LazyColumn(Modifier.weight(1f)) {
            items(
                documents.size,
                key = ItemKeyLookup({ (it as MermaidDocument).id }, documents),
                contentType = ItemContentTypeLookup(NullContentType, documents),
            ) { index ->
                val document = documents[index]
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        document.name,
                        Modifier.weight(1f).clickable(onClick = DocumentSelectAction(viewModel, document, closer)).padding(vertical = 12.dp),
                        fontWeight = if (document.id == state.activeDocument?.id) FontWeight.Bold else FontWeight.Normal,
                    )
                    Box {
                        TextButton(onClick = OpenMenuAction(document, menuDocument)) { Text("More") }
                        DropdownMenu(expanded = menuDocument.value?.id == document.id, onDismissRequest = CloseMenuAction(menuDocument)) {
                            with(DocumentMenuContent(document, viewModel, renameDocument, menuDocument, deleteDocument)) { Content() }
                        }
                    }
                }
            }
            item { Text("Templates", Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleSmall) }
            items(freeTemplates, key = { "template-${it.id}" }) { template ->
                Column(Modifier.fillMaxWidth().clickable { viewModel.createFromTemplate(template); closer() }.padding(vertical = 8.dp)) {
                    Text(template.title, fontWeight = FontWeight.Medium)
                    Text(template.summary, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
    renameDocument.value?.let { document ->
        var name by remember(document.id) { mutableStateOf(document.name) }
        AlertDialog(
            onDismissRequest = { setRenameDocument(renameDocument, null) },
            title = { Text("Rename document") },
            text = { TextField(name, { name = it }, singleLine = true) },
            confirmButton = { TextButton(onClick = { viewModel.rename(document, name); setRenameDocument(renameDocument, null) }) { Text("Save") } },
            dismissButton = { TextButton(onClick = { setRenameDocument(renameDocument, null) }) { Text("Cancel") } },
        )
    }
    deleteDocument.value?.let { document ->
        AlertDialog(
            onDismissRequest = { setDeleteDocument(deleteDocument, null) },
            title = { Text("Delete document?") },
            text = { Text("\"${document.name}\" will be removed.") },
            confirmButton = { TextButton(onClick = { viewModel.delete(document); setDeleteDocument(deleteDocument, null) }) { Text("Confirm delete") } },
            dismissButton = { TextButton(onClick = { setDeleteDocument(deleteDocument, null) }) { Text("Cancel") } },
        )
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun PreviewPanel(viewModel: AppViewModel, state: WorkspaceUiState, document: MermaidDocument) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var webView by remember { mutableStateOf<WebView?>(null) }
    var pageReady by remember { mutableStateOf(false) }
    val renderId = remember { mutableIntStateOf(0) }
    val svg = remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var previewSize by remember { mutableStateOf(IntSize(1, 1)) }
    // The preview as shown: its background colour with the page drawn over it.
    val bitmap = { view: WebView ->
        Bitmap.createBitmap(maxOf(previewSize.width, 1), maxOf(previewSize.height, 1), Bitmap.Config.ARGB_8888).also {
            it.eraseColor(state.background.hex.toInt())
            view.draw(Canvas(it))
        }
    }
    fun export(type: String, write: suspend (Uri) -> Unit) =
        ActivityResultContracts.CreateDocument(type) to { uri: Uri? -> if (uri != null) scope.launch { write(uri) }; Unit }
    val exports = listOf(
        export("text/vnd.mermaid") { exportTextFile(context, it, document.text) },
        export("image/svg+xml") { exportSvgFile(context, it, svg.value) },
        export("image/png") { uri -> webView?.let { exportPngFile(context, uri, bitmap(it)) } },
        export("application/pdf") { uri -> webView?.let { exportPdfFile(context, uri, bitmap(it)) } },
    ).map { (contract, onResult) -> rememberLauncherForActivityResult(contract, onResult) }
    val shares = listOf<suspend () -> Unit>(
        { shareMermaidText(context, document) },
        { shareSvg(context, document, svg.value) },
        { webView?.let { shareMermaidBitmap(context, document, bitmap(it)) } },
        { webView?.let { sharePdfDocument(context, document, bitmap(it)) } },
    )
    val extensions = listOf("mmd", "svg", "png", "pdf")

    LaunchedEffect(webView, pageReady, document.text, state.theme) {
        val view = webView ?: return@LaunchedEffect
        if (!pageReady) return@LaunchedEffect
        renderId.intValue += 1
        view.evaluateJavascript("render(${JSONObject.quote(document.text)}, ${JSONObject.quote(state.theme.rawValue)}, ${renderId.intValue})", null)
    }
    Column(Modifier.fillMaxSize()) {
        FlowRow(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
            ChoiceMenu("Theme: ${state.theme.label}", MermaidTheme.entries.map { it.label }) { themeSelector(viewModel)(MermaidTheme.entries[it]) }
            ChoiceMenu("Background: ${state.background.label}", PreviewBackground.entries.map { it.label }) {
                backgroundSelector(viewModel)(PreviewBackground.entries[it])
            }
            ChoiceMenu("Export", extensions.map { "Export .$it" }) { exports[it].launch("${document.name}.${extensions[it]}") }
            ChoiceMenu("Share", extensions.map { "Share .$it" }) { scope.launch { shares[it]() } }
        }
        if (error.isNotEmpty()) Text(error, Modifier.padding(8.dp), color = MaterialTheme.colorScheme.error)
        AndroidView(
            factory = { viewContext ->
                WebView(viewContext).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView, url: String) { pageReady = true }
                    }
                    addJavascriptInterface(
                        MermaidJsBridge { result ->
                            // Only the newest render may change what is shown.
                            if (result.renderId != renderId.intValue) return@MermaidJsBridge
                            error = result.error
                            if (result.error.isEmpty()) svg.value = result.svg
                        },
                        PREVIEW_BRIDGE,
                    )
                    loadUrl("file:///android_asset/preview.html")
                    webView = this
                }
            },
            update = { it.setBackgroundColor(state.background.hex.toInt()) },
            modifier = Modifier.fillMaxSize().background(Color(state.background.hex)).onSizeChanged { previewSize = it },
        )
    }
}

@Composable
private fun ChoiceMenu(label: String, options: List<String>, onChoose: (Int) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expanded = true }) { Text(label) }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEachIndexed { index, option ->
                DropdownMenuItem(text = { Text(option) }, onClick = { expanded = false; onChoose(index) })
            }
        }
    }
}

@Composable
private fun SourceEditor(viewModel: AppViewModel, document: MermaidDocument) {
    val scope = rememberCoroutineScope()
    val draft = remember(document.id) { mutableStateOf(document.text) }
    val commentColor = MaterialTheme.colorScheme.onSurfaceVariant
    TextField(
        value = draft.value,
        onValueChange = { newText ->
            draft.value = newText
            scope.launch { commitDraft(newText, viewModel, document, draft) }
        },
        modifier = Modifier.fillMaxSize(),
        textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
        visualTransformation = remember(commentColor) { MermaidSyntaxVisualTransformation(commentColor) },
    )
}

@Composable
private fun ProPanel(viewModel: AppViewModel, state: WorkspaceUiState) {
    val ai = state.ai
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.attachAskImage(uri)
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ProMode.entries.forEach { mode ->
                Segment(mode.name.lowercase().replaceFirstChar { it.uppercase() }, ai.mode == mode) { viewModel.selectProMode(mode) }
            }
            TextButton(onClick = viewModel::toggleProPanel) { Text("Settings") }
        }
        if (state.proPanelVisible) SettingsPanel(viewModel, state)
        TextField(ai.prompt, viewModel::setAiPrompt, Modifier.fillMaxWidth(), label = { Text("Prompt") })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (ai.isAiRunning) Button(onClick = viewModel::cancelAi) { Text("Cancel") } else Button(onClick = viewModel::runAi) { Text("Run") }
            if (ai.mode == ProMode.ASK) {
                OutlinedButton(onClick = { imagePicker.launch("image/*") }) { Text("Attach image") }
                if (ai.images.isNotEmpty()) OutlinedButton(onClick = viewModel::removeAskImages) { Text("Remove images") }
            }
        }
        if (ai.mode == ProMode.ASK && ai.images.isNotEmpty()) Text("${ai.images.size} image(s) attached")
        if (ai.aiError.isNotEmpty()) Text(ai.aiError, color = MaterialTheme.colorScheme.error)
        if (ai.mode == ProMode.ASK) {
            ai.conversation.forEach { turn -> Turn(turn.role, turn.content, turn.thinking) }
            if (ai.isAiRunning) Turn(ChatRole.ASSISTANT, ai.output, ai.thinking)
            if (ai.conversation.isNotEmpty()) TextButton(onClick = viewModel::clearAskConversation) { Text("Clear conversation") }
        } else {
            if (ai.thinking.isNotBlank()) Text(ai.thinking, style = MaterialTheme.typography.bodySmall)
            if (ai.output.isNotBlank()) {
                Text(
                    ai.output,
                    Modifier.fillMaxWidth().background(PreviewDark, RoundedCornerShape(6.dp)).padding(8.dp),
                    color = Color.White,
                    fontFamily = FontFamily.Monospace,
                )
                Button(onClick = { viewModel.applyAiResult() }) { Text("Apply to document") }
            }
        }
    }
}

@Composable
private fun Segment(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        Modifier.selectable(selected, onClick = onClick)
            .background(if (selected) SegmentedTrack else Color.Transparent, RoundedCornerShape(6.dp))
            .padding(8.dp),
    )
}

@Composable
private fun Turn(role: ChatRole, content: String, thinking: String) {
    if (role == ChatRole.USER) {
        Text(content, Modifier.fillMaxWidth().background(SegmentedTrack, RoundedCornerShape(6.dp)).padding(8.dp))
        return
    }
    if (thinking.isNotBlank()) Text(thinking, style = MaterialTheme.typography.bodySmall)
    MarkdownMessage(content)
}

@Composable
private fun ColumnScope.SettingsPanel(viewModel: AppViewModel, state: WorkspaceUiState) {
    val settings = state.settings
    val engine = settings.llmEngine
    var token by remember { mutableStateOf("") }
    var endpoint by remember(engine) {
        mutableStateOf(
            when (engine) {
                LlmEngine.OLLAMA -> settings.ollamaEndpoint
                LlmEngine.LM_STUDIO -> settings.lmStudioEndpoint
                LlmEngine.CUSTOM -> settings.customEndpoint
            },
        )
    }
    var model by remember { mutableStateOf(settings.model) }
    LaunchedEffect(engine) { viewModel.loadToken(engine) { token = it } }
    Row {
        LlmEngine.entries.forEach { option -> Segment(option.label, engine == option) { engineSelector(viewModel)(option) } }
    }
    TextField(
        endpoint,
        { value ->
            endpoint = value
            when (engine) {
                LlmEngine.OLLAMA -> viewModel.setOllamaEndpoint(value)
                LlmEngine.LM_STUDIO -> viewModel.setLmStudioEndpoint(value)
                LlmEngine.CUSTOM -> viewModel.setCustomEndpoint(value)
            }
        },
        Modifier.fillMaxWidth(),
        label = { Text("Endpoint") },
        singleLine = true,
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextField(token, { token = it }, Modifier.weight(1f), label = { Text("API token") }, singleLine = true)
        TextButton(onClick = { viewModel.saveToken(engine, token) }) { Text("Save token") }
    }
    TextField(model, { model = it; modelSelector(viewModel)(it) }, Modifier.fillMaxWidth(), label = { Text("Model") }, singleLine = true)
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedButton(onClick = { viewModel.refreshModels(token) }) { Text("Refresh models") }
        if (state.providerBusy) Text("Loading models…", Modifier.padding(start = 8.dp))
    }
    if (state.providerError.isNotEmpty()) Text(state.providerError, color = MaterialTheme.colorScheme.error)
    state.providerModels.forEach { option ->
        Text(option, Modifier.fillMaxWidth().clickable { model = option; modelSelector(viewModel)(option) }.padding(vertical = 6.dp))
    }
    Text("Temperature %.1f".format(settings.temperature))
    Slider(settings.temperature, temperatureSetter(viewModel), valueRange = 0f..2f)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Stream", Modifier.weight(1f))
        Switch(settings.stream, streamToggle(viewModel))
    }
}
