/*
 * Runs the diagram workspace: one view model holds the document list, the settings, the UI toggles
 * and the AI panel state, and merges them into a single uiState for the screen. Document and
 * settings changes go to the repositories, whose flows then feed back into uiState. The AI path
 * goes from a mode and prompt, through a provider chosen from the saved engine, to a chat request.
 * The result is either kept as Ask history or written into the active document. Image attachments
 * are scaled down and encoded as JPEG before they are sent.
 */
package com.brirobex.privymermaid.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.brirobex.privymermaid.data.AppSettings
import com.brirobex.privymermaid.data.AppSettingsRepository
import com.brirobex.privymermaid.data.DocumentRepository
import com.brirobex.privymermaid.data.LlmEngine
import com.brirobex.privymermaid.data.MermaidDocument
import com.brirobex.privymermaid.data.PrivyMermaidDatabase
import com.brirobex.privymermaid.model.MermaidTemplate
import com.brirobex.privymermaid.model.MermaidTheme
import com.brirobex.privymermaid.model.PreviewBackground
import com.brirobex.privymermaid.provider.ChatImage
import com.brirobex.privymermaid.provider.ChatMessage
import com.brirobex.privymermaid.provider.ChatRequest
import com.brirobex.privymermaid.provider.ChatRole
import com.brirobex.privymermaid.provider.LlmProvider
import com.brirobex.privymermaid.provider.OllamaProvider
import com.brirobex.privymermaid.provider.OpenAiCompatibleProvider
import com.brirobex.privymermaid.provider.ProviderError
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Document changes go through this repository, and its documents flow is the first input to
     * uiState.
     */
    private val repository = DocumentRepository(PrivyMermaidDatabase.create(application).documents())
    internal val settingsRepository = AppSettingsRepository(application)
    private val tab = MutableStateFlow(WorkspaceTab.PREVIEW)
    private val libraryVisible = MutableStateFlow(false)
    private val proPanelVisible = MutableStateFlow(false)
    /**
     * Holds the model list, loading flag and error for the model picker; refreshModels replaces
     * the whole value.
     */
    private val providerUiState = MutableStateFlow(ProviderUiState())
    internal val aiUiState = MutableStateFlow(AiUiState())
    /**
     * The run that currently owns aiUiState; runAi compares against it before clearing the running
     * flag.
     */
    private var aiJob: Job? = null

    /**
     * The array form of combine passes the values in argument order, so each index below must
     * match its flow's position in this list; reordering the flows breaks the casts.
     * WhileSubscribed(5_000) keeps the flows collected for five seconds after the last subscriber
     * leaves. Until the first emission, value is the default WorkspaceUiState, and the methods
     * below that read uiState.value see that default.
     */
    val uiState: StateFlow<WorkspaceUiState> = combine(
        repository.documents,
        settingsRepository.settings,
        tab,
        libraryVisible,
        proPanelVisible,
        providerUiState,
        aiUiState,
    ) { values ->
        @Suppress("UNCHECKED_CAST")
        val documents = values[0] as List<MermaidDocument>
        val settings = values[1] as AppSettings
        WorkspaceUiState(
            documents = documents,
            activeDocument = documents.firstOrNull { it.id == settings.activeDocumentId } ?: documents.firstOrNull(),
            settings = settings,
            tab = values[2] as WorkspaceTab,
            libraryVisible = values[3] as Boolean,
            proPanelVisible = values[4] as Boolean,
            theme = settings.theme,
            background = settings.background,
            providerModels = (values[5] as ProviderUiState).models,
            providerBusy = (values[5] as ProviderUiState).isLoading,
            providerError = (values[5] as ProviderUiState).networkError,
            ai = values[6] as AiUiState,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = WorkspaceUiState(),
    )

    init {
        // Lets the repository set up its welcome document each time the view model is created.
        viewModelScope.launch { repository.ensureWelcome() }
    }

    fun select(document: MermaidDocument) = viewModelScope.launch { settingsRepository.setActiveDocument(document.id) }

    fun selectTab(value: WorkspaceTab) { tab.value = value }
    fun selectTheme(value: MermaidTheme) = viewModelScope.launch { settingsRepository.setTheme(value) }
    fun selectBackground(value: PreviewBackground) = viewModelScope.launch { settingsRepository.setBackground(value) }
    fun selectLlmEngine(value: LlmEngine) = viewModelScope.launch { settingsRepository.setLlmEngine(value) }
    fun setOllamaEndpoint(value: String) = viewModelScope.launch { settingsRepository.setOllamaEndpoint(value) }
    fun setLmStudioEndpoint(value: String) = viewModelScope.launch { settingsRepository.setLmStudioEndpoint(value) }
    fun setCustomEndpoint(value: String) = viewModelScope.launch { settingsRepository.setCustomEndpoint(value) }
    fun setModel(value: String) = viewModelScope.launch { settingsRepository.setModel(value) }
    fun setTemperature(value: Float) = viewModelScope.launch { settingsRepository.setTemperature(value) }
    fun setStream(value: Boolean) = viewModelScope.launch { settingsRepository.setStream(value) }
    /**
     * The token is read in viewModelScope, so onLoaded runs on that scope's main dispatcher.
     */
    fun loadToken(engine: LlmEngine, onLoaded: (String) -> Unit) = viewModelScope.launch {
        onLoaded(settingsRepository.tokenFor(engine))
    }

    fun saveToken(engine: LlmEngine, value: String) = viewModelScope.launch { settingsRepository.setToken(engine, value) }

    /**
     * draftToken lets a token typed but not yet saved be tested; with null, the stored token for
     * the current engine is used.
     */
    fun refreshModels(draftToken: String? = null) = viewModelScope.launch {
        val settings = uiState.value.settings
        // Sets busy and clears the old error before the request, so the picker shows loading
        // rather than a stale failure.
        providerUiState.value = providerUiState.value.copy(isLoading = true, networkError = "")
        val result = runCatching {
            val token = draftToken ?: settingsRepository.tokenFor(settings.llmEngine)
            // Duplicate ids collapse and the rest sort, e.g. ["b", "a", "b"] becomes ["a", "b"].
            providerFor(settings, token).models().map { it.id }.distinct().sorted()
        }
        result.fold(
            onSuccess = { providerUiState.value = ProviderUiState(models = it) },
            onFailure = {
                providerUiState.value = ProviderUiState(
                    networkError = it.message ?: "Could not refresh models.",
                )
            },
        )
    }

    /**
     * Output, error and thinking are always cleared. Images and conversation survive only when the
     * new mode is ASK, so leaving Ask drops its history and attachments.
     */
    fun selectProMode(mode: ProMode) {
        aiUiState.value = aiUiState.value.copy(
            mode = mode,
            output = "",
            aiError = "",
            images = if (mode == ProMode.ASK) aiUiState.value.images else emptyList(),
            thinking = "",
            conversation = if (mode == ProMode.ASK) aiUiState.value.conversation else emptyList(),
        )
    }

    fun setAiPrompt(value: String) { aiUiState.value = aiUiState.value.copy(prompt = value) }

    fun attachAskImage(uri: Uri) = viewModelScope.launch {
        // Attachments belong only to Ask mode; in other modes the pick is ignored.
        if (aiUiState.value.mode != ProMode.ASK) return@launch
        val attached = runCatching { imageFrom(uri) }
        attached.fold(
            onSuccess = {
                aiUiState.value = aiUiState.value.copy(
                    aiError = "",
                    images = (aiUiState.value.images + it).take(MAX_ASK_IMAGES),
                )
            },
            onFailure = {
                aiUiState.value = aiUiState.value.copy(aiError = it.message ?: "Could not prepare the selected image.")
            },
        )
    }

    fun removeAskImages() { aiUiState.value = aiUiState.value.copy(images = emptyList()) }

    fun clearAskConversation() {
        aiUiState.value = aiUiState.value.copy(
            conversation = emptyList(),
            output = "",
            aiError = "",
            thinking = "",
        )
    }

    fun cancelAi() { aiJob?.cancel() }

    /**
     * Checks run synchronously and report through aiError without starting a coroutine. The
     * coroutine then builds the request from the same uiState snapshot that passed them.
     */
    fun runAi() {
        val currentState = uiState.value
        if (!currentState.proEnabled) {
            aiUiState.value = currentState.ai.copy(aiError = "PrivyMermaid Pro is not unlocked on this device yet.")
            return
        }
        val prompt = currentState.ai.prompt.trim()
        if (prompt.isEmpty()) {
            aiUiState.value = currentState.ai.copy(aiError = "Describe what you need first.")
            return
        }
        // Only one run may write aiUiState; starting a new one cancels the old, and a cancelled old
        // run leaves the running flag to the new one.
        aiJob?.cancel()
        aiJob = viewModelScope.launch {
            // Resets from the snapshot instead of the live value, so text typed after this call is
            // not carried into the run.
            aiUiState.value = currentState.ai.copy(
                output = "",
                isAiRunning = true,
                aiError = "",
                thinking = "",
            )
            runCatching {
                val settings = currentState.settings
                val token = settingsRepository.tokenFor(settings.llmEngine)
                val provider = providerFor(settings, token)
                // The message list depends on the mode; see aiMessages.
                val request = ChatRequest(
                    model = settings.model,
                    messages = aiMessages(
                        mode = currentState.ai.mode,
                        prompt = prompt,
                        source = currentState.activeDocument?.text.orEmpty(),
                        images = currentState.ai.images,
                        conversation = currentState.ai.conversation,
                    ),
                    temperature = settings.temperature,
                )
                if (settings.stream) {
                    // Providers stream increments, so each chunk's delta and reasoning are appended.
                    provider.chatStream(request).collect(AiChunkCollector(this@AppViewModel))
                } else {
                    // The non-streaming path writes the whole reply and its reasoning at once.
                    val result = provider.chat(request)
                    aiUiState.value = aiUiState.value.copy(
                        output = result.content,
                        isAiRunning = false,
                        thinking = result.reasoning,
                    )
                }
                // Receives the snapshot's AI state, so Ask history is built from the conversation
                // as it was when the run began.
                finishAiRun(currentState.ai, prompt)
            }.onFailure { error ->
                if (error !is CancellationException) {
                    aiUiState.value = aiUiState.value.copy(
                        isAiRunning = false,
                        aiError = error.message ?: "The request failed.",
                    )
                }
            }.also { if (aiJob == coroutineContext[Job]) aiUiState.value = aiUiState.value.copy(isAiRunning = false) }
        }
    }

    /**
     * Writes only Generate or Fix output, and only when it is not blank. Ask answers are never
     * written into the document. The whole document text is replaced, then the preview tab is
     * shown.
     */
    fun applyAiResult() = viewModelScope.launch {
        val currentState = uiState.value
        val document = currentState.activeDocument ?: return@launch
        if (currentState.ai.mode != ProMode.ASK && currentState.ai.output.isNotBlank()) {
            repository.updateText(document, mermaidFromAiOutput(currentState.ai.output))
            tab.value = WorkspaceTab.PREVIEW
        }
    }

    fun toggleLibrary() { libraryVisible.value = !libraryVisible.value }
    fun closeLibrary() { libraryVisible.value = false }
    fun toggleProPanel() { proPanelVisible.value = !proPanelVisible.value }

    /**
     * The new document becomes active and the source tab opens for editing; createFromTemplate and
     * importDocument follow the same order.
     */
    fun create(name: String = "Untitled") = viewModelScope.launch {
        val document = repository.create(name)
        settingsRepository.setActiveDocument(document.id)
        tab.value = WorkspaceTab.SOURCE
    }

    fun createFromTemplate(template: MermaidTemplate) = viewModelScope.launch {
        val document = repository.create(template.title, template.source)
        settingsRepository.setActiveDocument(document.id)
        tab.value = WorkspaceTab.SOURCE
    }

    fun updateText(document: MermaidDocument, text: String) = viewModelScope.launch { repository.updateText(document, text) }
    fun rename(document: MermaidDocument, name: String) = viewModelScope.launch { repository.rename(document, name) }
    fun duplicate(document: MermaidDocument) = viewModelScope.launch {
        val copy = repository.duplicate(document)
        settingsRepository.setActiveDocument(copy.id)
    }

    fun delete(document: MermaidDocument) = viewModelScope.launch {
        // Checked before deleting, because afterwards the document is gone from the list and can
        // no longer be matched.
        val deletingActive = uiState.value.activeDocument?.id == document.id
        repository.delete(document)
        // The most recently updated document becomes active. If none remain, the saved active id
        // is left as it was.
        if (deletingActive) repository.mostRecentlyUpdated()?.let { settingsRepository.setActiveDocument(it.id) }
    }

    fun importDocument(name: String, text: String) = viewModelScope.launch {
        val document = repository.import(name, text)
        settingsRepository.setActiveDocument(document.id)
        tab.value = WorkspaceTab.SOURCE
    }

    @Throws(ProviderError.Configuration::class)
    private fun providerFor(settings: AppSettings, token: String): LlmProvider = when (settings.llmEngine) {
        LlmEngine.OLLAMA -> OllamaProvider(settings.ollamaEndpoint, token)
        LlmEngine.LM_STUDIO -> {
            val normalized = settings.lmStudioEndpoint.trim().trimEnd('/')
            if (!normalized.endsWith("/v1")) {
                throw ProviderError.Configuration("LM Studio's OpenAI-compatible URL must end with /v1.")
            }
            OpenAiCompatibleProvider(settings.lmStudioEndpoint, token)
        }
        LlmEngine.CUSTOM -> OpenAiCompatibleProvider(settings.customEndpoint, token)
    }

    private fun aiMessages(
        mode: ProMode,
        prompt: String,
        source: String,
        images: List<ChatImage>,
        conversation: List<AiConversationTurn>,
    ): List<ChatMessage> = when (mode) {
        // Generate sends only the prompt; source, images and history are not included.
        ProMode.GENERATE -> listOf(
            ChatMessage(
                ChatRole.SYSTEM,
                "Create a valid Mermaid diagram. Return only Mermaid source, without Markdown fences or explanation.",
            ),
            ChatMessage(ChatRole.USER, prompt),
        )
        // Fix sends the current source and the request together in one user message, without
        // images.
        ProMode.FIX -> listOf(
            ChatMessage(
                ChatRole.SYSTEM,
                "Fix or refactor the Mermaid source according to the request. " +
                    "Return only valid Mermaid source, without Markdown fences or explanation.",
            ),
            ChatMessage(ChatRole.USER, "Diagram:\n$source\n\nRequested change:\n$prompt"),
        )
        // Ask puts the diagram in the system message and replays earlier turns before the new
        // prompt. The images go only on that last message, and stored thinking is not sent back.
        ProMode.ASK -> buildList {
            add(
                ChatMessage(
                    ChatRole.SYSTEM,
                    "Answer concisely about the Mermaid diagram supplied by the user. " +
                        "Do not modify it unless explicitly asked.\n\nCurrent diagram:\n$source",
                ),
            )
            conversation.forEach { add(ChatMessage(it.role, it.content)) }
            add(ChatMessage(ChatRole.USER, prompt, images))
        }
    }

    // Strips a surrounding Markdown code fence, if the output starts with one.
    private fun mermaidFromAiOutput(output: String): String {
        val trimmed = output.trim()
        if (!trimmed.startsWith("```")) return trimmed
        // Drops the opening fence line, whatever language tag it carries.
        val lines = trimmed.lineSequence().drop(1).toList()
        // Finds the last line that is not a fence. For "```mermaid\ngraph TD\nA-->B\n```" the
        // lines are [graph TD, A-->B, ```], endIndex is 1 and the result is "graph TD\nA-->B".
        val endIndex = lines.indexOfLast { !it.trim().startsWith("```") }
        // Output made only of fence lines yields an empty string.
        if (endIndex < 0) return ""
        return lines.take(endIndex + 1).joinToString("\n").trim()
    }

    // Ask mode keeps the finished exchange as conversation history.
    private fun finishAiRun(start: AiUiState, prompt: String) {
        // The live state holds the output or streamed text and thinking that the run produced.
        val live = aiUiState.value
        if (start.mode != ProMode.ASK) {
            // Generate and Fix keep the prompt and keep the output for applyAiResult.
            aiUiState.value = live.copy(isAiRunning = false)
            return
        }
        // Appends the user prompt and the assistant reply, with its thinking, as two new turns.
        val turns = start.conversation +
            AiConversationTurn(ChatRole.USER, prompt) +
            AiConversationTurn(ChatRole.ASSISTANT, live.output, live.thinking)
        // Clears the prompt and the attachments so the next Ask question starts fresh.
        aiUiState.value = live.copy(
            prompt = "",
            isAiRunning = false,
            images = emptyList(),
            conversation = turns,
        )
    }

    @Throws(FileNotFoundException::class)
    private fun imageFrom(uri: Uri): ChatImage {
        val resolver = getApplication<Application>().contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Only the bounds are read here; decodeStream yields no bitmap in this mode.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds); Unit }
            ?: throw IllegalArgumentException("Could not read the selected image.")
        // A bounds pass that leaves width or height at zero or below means BitmapFactory could not
        // read the format.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IllegalArgumentException("The selected file is not a supported image.")
        }
        val sampleSize = calculateSampleSize(bounds.outWidth, bounds.outHeight)
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        } ?: throw IllegalArgumentException("Could not decode the selected image.")
        // Downsampling only brings edges under twice the limit, so an exact scale follows:
        // 8000x6000 decodes near 2000x1500, ratio 0.8 gives 1600x1200.
        val scaled = if (max(decoded.width, decoded.height) > MAX_IMAGE_EDGE) {
            val ratio = MAX_IMAGE_EDGE.toFloat() / max(decoded.width, decoded.height)
            Bitmap.createScaledBitmap(decoded, (decoded.width * ratio).toInt(), (decoded.height * ratio).toInt(), true)
                .also { decoded.recycle() }
        } else {
            decoded
        }
        val bytes = ByteArrayOutputStream().use { output ->
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)) {
                throw IllegalStateException("Could not encode the selected image.")
            }
            output.toByteArray()
        }
        if (scaled !== decoded) scaled.recycle()
        // NO_WRAP keeps the base64 text on one line, with no newlines inside.
        return ChatImage(mimeType = "image/jpeg", base64Data = Base64.encodeToString(bytes, Base64.NO_WRAP))
    }

    // Halves the decode size until both edges fit within twice the maximum edge.
    private fun calculateSampleSize(width: Int, height: Int): Int {
        var sampleSize = 1
        while (width / sampleSize > MAX_IMAGE_EDGE * 2 || height / sampleSize > MAX_IMAGE_EDGE * 2) {
            sampleSize *= 2
        }
        return sampleSize
    }

    class Factory(private val application: Application) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any other view model class throws IllegalArgumentException instead of receiving the
            // wrong type.
            require(modelClass.isAssignableFrom(AppViewModel::class.java))
            return AppViewModel(application) as T
        }
    }

    private companion object {
        /**
         * Caps the images attached to one Ask message; extra picks are dropped.
         */
        const val MAX_ASK_IMAGES = 4
        /**
         * The longest edge in pixels of an encoded attachment; decoding allows up to twice this
         * before scaling.
         */
        const val MAX_IMAGE_EDGE = 1_600
        const val JPEG_QUALITY = 85
    }
}
