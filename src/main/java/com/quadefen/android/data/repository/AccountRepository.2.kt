package com.quadefen.android.data.repository

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * These key names are persisted on disk, so renaming one orphans the stored value.
 */
private val ACCOUNT_KEY_KEY = stringPreferencesKey("account_key")
private val ACCOUNT_STATUS_KEY = stringPreferencesKey("account_status_json")
private val SELF_ISSUED_TRIAL_KEY = booleanPreferencesKey("self_issued_trial_key")
