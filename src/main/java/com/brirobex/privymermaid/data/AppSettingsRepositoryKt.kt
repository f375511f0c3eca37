package com.brirobex.privymermaid.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared once at top level, because two DataStores on the same file name would conflict.
 */
private val Context.privyMermaidSettings: DataStore<Preferences> by preferencesDataStore(name = "privy_mermaid_settings")
