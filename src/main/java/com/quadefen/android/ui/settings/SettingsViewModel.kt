package com.quadefen.android.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quadefen.android.data.model.AppSettings
import com.quadefen.android.data.repository.SettingsRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Backs the protection screen and every settings page. Each edit goes through the repository, so
 * the pages show a change once it is stored.
 */
class SettingsViewModel(private val repository: SettingsRepository) : ViewModel() {

    /** AppSettings() shows until the stored settings are read; Eagerly keeps them current. */
    val settings: StateFlow<AppSettings> =
        repository.settingsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())

    fun update(transform: (AppSettings) -> AppSettings) {
        viewModelScope.launch { repository.update(transform) }
    }

    /** Restores the default settings only; servers, usage and logs stay. */
    fun resetSettingsOnly() {
        viewModelScope.launch { repository.resetToDefaults() }
    }

    class Factory(private val repository: SettingsRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Always builds a SettingsViewModel, whatever modelClass is requested.
            return SettingsViewModel(repository) as T
        }
    }
}
