/*
 * Stores AppSettings as one JSON string in the shared DataStore; reads and updates decode it and
 * fall back to defaults when it is absent or unreadable.
 */
package com.quadefen.android.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.quadefen.android.data.model.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

private val SETTINGS_KEY = stringPreferencesKey("settings_json")

class SettingsRepository(private val context: Context) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // Missing or unparsable settings fall back to defaults.
    val settingsFlow: Flow<AppSettings> = context.appDataStore.data.map { prefs ->
        prefs[SETTINGS_KEY]?.let { runCatching { json.decodeFromString<AppSettings>(it) }.getOrNull() }
            ?: AppSettings()
    }

    // Applies transform to the current settings inside one edit, so reading and writing happen
    // together. If the stored JSON is unreadable, transform receives defaults and the old value is
    // overwritten.
    suspend fun update(transform: (AppSettings) -> AppSettings) {
        context.appDataStore.edit { prefs ->
            val current = prefs[SETTINGS_KEY]
                ?.let { runCatching { json.decodeFromString<AppSettings>(it) }.getOrNull() }
                ?: AppSettings()
            prefs[SETTINGS_KEY] = json.encodeToString(AppSettings.serializer(), transform(current))
        }
    }

    // Writes the defaults explicitly instead of removing the key.
    suspend fun resetToDefaults() {
        context.appDataStore.edit { prefs ->
            prefs[SETTINGS_KEY] = json.encodeToString(AppSettings.serializer(), AppSettings())
        }
    }
}
