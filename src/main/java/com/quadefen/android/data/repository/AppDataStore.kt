/*
 * Gives every Context the same preferences DataStore, which both repositories below read and write
 * for servers and settings.
 */
package com.quadefen.android.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.appDataStore: DataStore<Preferences> by preferencesDataStore(name = "quadefen_store")
