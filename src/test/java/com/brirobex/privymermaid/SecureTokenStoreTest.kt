/*
 * Checks that AppSettingsRepository keeps a token for one engine, so a new repository instance
 * reads it back and another engine gets an empty string. It also checks that the token text
 * appears neither in the DataStore preferences file nor in any shared_prefs file. The model name
 * serves as a control: it must be found in the DataStore file.
 */
package com.brirobex.privymermaid

import android.content.Context
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.test.core.app.ApplicationProvider
import com.brirobex.privymermaid.data.AppSettingsRepository
import com.brirobex.privymermaid.data.LlmEngine
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureTokenStoreTest {
    @Test
    fun tokensAreEncryptedOutsideThePreferencesAndReadBack() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val settings = AppSettingsRepository(context)
        settings.setToken(LlmEngine.LM_STUDIO, "sk-plain-token")
        settings.setModel("marker-model")
        settings.settings.first()
        assertEquals("sk-plain-token", AppSettingsRepository(context).tokenFor(LlmEngine.LM_STUDIO))
        assertEquals("", settings.tokenFor(LlmEngine.OLLAMA))
        // ISO_8859_1 maps every byte to one character, so the binary preferences file decodes
        // without error and plain markers can still be searched in it.
        val preferences = context.preferencesDataStoreFile("privy_mermaid_settings").readText(Charsets.ISO_8859_1)
        assertTrue(preferences.contains("marker-model"))
        assertFalse(preferences.contains("sk-plain-token"))
        val files = File(context.dataDir, "shared_prefs").listFiles()!!.map { it.readText() }
        // The engine's raw value must appear in some shared_prefs file, so something is stored
        // there per engine, but never the token in plain form.
        assertTrue(files.any { it.contains(LlmEngine.LM_STUDIO.rawValue) })
        assertFalse(files.any { it.contains("sk-plain-token") })
    }
}
