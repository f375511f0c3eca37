/*
 * Stores app preferences in one Preferences DataStore and exposes them as a stream of AppSettings,
 * while per-engine tokens are kept apart in a SecureTokenStore. Each emission of settings is
 * rebuilt from the whole stored snapshot, filling defaults for absent keys. Each setter writes one
 * key inside an edit transaction, after which settings emits again to its collectors.
 */
package com.brirobex.privymermaid.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.brirobex.privymermaid.model.MermaidTheme
import com.brirobex.privymermaid.model.PreviewBackground

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate gives a single DataStore for this file name, so every repository built from any
 * Context shares the same stored values.
 */
private val Context.privyMermaidSettings: DataStore<Preferences> by preferencesDataStore(name = "privy_mermaid_settings")

class AppSettingsRepository(private val context: Context) {
    // These strings are the persisted key names. Renaming one leaves the old value unread, and the
    // field falls back to its default.
    private val activeDocumentId = stringPreferencesKey("active_document_id")
    private val theme = stringPreferencesKey("mermaid_theme")
    private val background = stringPreferencesKey("preview_background")
    private val llmEngine = stringPreferencesKey("llm_engine")
    private val ollamaEndpoint = stringPreferencesKey("ollama_endpoint")
    private val lmStudioEndpoint = stringPreferencesKey("lmstudio_endpoint")
    private val customEndpoint = stringPreferencesKey("custom_endpoint")
    private val model = stringPreferencesKey("llm_model")
    // Temperature is clamped to 0..2 both when written and when read, so a stored 3.5 still reads
    // as 2.
    private val temperature = floatPreferencesKey("llm_temperature")
    private val stream = booleanPreferencesKey("llm_stream")

    // Passing the application context keeps the token store from holding a shorter-lived Context.
    private val tokenStore = SecureTokenStore(context.applicationContext)

    // If no theme is stored, for example, MINT's rawValue is passed to fromRaw, so every field has
    // a value.
    val settings: Flow<AppSettings> = context.privyMermaidSettings.data
        .map { pref ->
            AppSettings(
                activeDocumentId = pref[activeDocumentId],
                theme = MermaidTheme.fromRaw(pref[theme] ?: MermaidTheme.MINT.rawValue),
                background = PreviewBackground.fromRaw(pref[background] ?: PreviewBackground.WHITE.rawValue),
                llmEngine = LlmEngine.fromRaw(pref[llmEngine] ?: LlmEngine.OLLAMA.rawValue),
                ollamaEndpoint = pref[ollamaEndpoint] ?: "http://192.168.1.10:11434",
                lmStudioEndpoint = pref[lmStudioEndpoint] ?: "http://10.0.2.2:1234/v1",
                customEndpoint = pref[customEndpoint] ?: "",
                model = pref[model] ?: "qwen2.5-coder:7b",
                temperature = (pref[temperature] ?: 0.2f).coerceIn(0f, 2f),
                stream = pref[stream] ?: true
            )
        }

    // Each setter suspends until edit has written the change, then returns the updated Preferences
    // snapshot.
    suspend fun setActiveDocument(id: String) = context.privyMermaidSettings.edit { it[activeDocumentId] = id }
    suspend fun setTheme(value: MermaidTheme) = context.privyMermaidSettings.edit { it[theme] = value.rawValue }
    suspend fun setBackground(value: PreviewBackground) = context.privyMermaidSettings.edit { it[background] = value.rawValue }
    suspend fun setLlmEngine(value: LlmEngine) = context.privyMermaidSettings.edit { it[llmEngine] = value.rawValue }
    // A blank input is trimmed to "" and stored as is rather than removed, so the endpoint then
    // reads as "" instead of its default.
    suspend fun setOllamaEndpoint(value: String) = context.privyMermaidSettings.edit { it[ollamaEndpoint] = value.trim() }
    suspend fun setLmStudioEndpoint(value: String) = context.privyMermaidSettings.edit { it[lmStudioEndpoint] = value.trim() }
    suspend fun setCustomEndpoint(value: String) = context.privyMermaidSettings.edit { it[customEndpoint] = value.trim() }
    suspend fun setModel(value: String) = context.privyMermaidSettings.edit { it[model] = value.trim() }
    suspend fun setTemperature(value: Float) = context.privyMermaidSettings.edit { it[temperature] = value.coerceIn(0f, 2f) }
    suspend fun setStream(value: Boolean) = context.privyMermaidSettings.edit { it[stream] = value }

    // Tokens live outside the DataStore, so they are not part of settings, and setToken does not
    // make settings emit.
    suspend fun tokenFor(engine: LlmEngine): String = tokenStore.read(engine)
    suspend fun setToken(engine: LlmEngine, value: String) {
        tokenStore.write(engine, value)
    }
}
