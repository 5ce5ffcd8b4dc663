package com.quadefen.android.data.repository

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * These key names are persisted on disk, so renaming one loses the saved data.
 */
private val SERVERS_KEY = stringPreferencesKey("servers_json")
private val SELECTED_SERVER_KEY = stringPreferencesKey("selected_server_id")
private val SUBSCRIPTION_SOURCES_KEY = stringPreferencesKey("subscription_sources_json")
private val DEDUP_MIGRATION_V1_DONE_KEY = booleanPreferencesKey("dedup_migration_v1_done")
