/*
 * Shows a log settings screen that reads the current settings from the view model and offers
 * dropdowns for core log level and logs output. Each choice is written back through
 * viewModel.update as a copy of the settings. Opening the log viewer and going back are handed to
 * callbacks from the caller.
 */
package com.quadefen.android.ui.settings.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import com.quadefen.android.R
import com.quadefen.android.data.model.CoreLogLevel
import com.quadefen.android.data.model.LogsOutput
import com.quadefen.android.ui.common.ScreenScaffold
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.components.SettingsDropdownRow
import com.quadefen.android.ui.settings.components.SettingsNavRow
import com.quadefen.android.ui.settings.components.SettingsSectionHeader

@Composable
fun LogsScreen(
    viewModel: SettingsViewModel,
    onOpenLogViewer: () -> Unit,
    onBack: () -> Unit,
) {
    // collectAsState recomposes the screen whenever the settings flow emits, so both dropdowns
    // always show the stored values.
    val settings by viewModel.settings.collectAsState()
    ScreenScaffold(title = stringResource(R.string.settings_logs), onBack = onBack) {
        // The options list every enum entry in declaration order, and each is shown as its
        // lowercased enum name.
        SettingsDropdownRow(label = "Логи ядра", options = CoreLogLevel.entries, value = settings.coreLogLevel, optionLabel = { it.name.lowercase() }) {
            // copy replaces only coreLogLevel and keeps every other settings field unchanged.
            viewModel.update { s -> s.copy(coreLogLevel = it) }
        }
        SettingsDropdownRow(label = "Logs Output", options = LogsOutput.entries, value = settings.logsOutput, optionLabel = { it.name.lowercase() }) {
            viewModel.update { s -> s.copy(logsOutput = it) }
        }
        // The screen does no navigation itself and only invokes the caller's onOpenLogViewer.
        SettingsNavRow(title = "Посмотреть логи", onClick = onOpenLogViewer)
        SettingsSectionHeader("Файлы логов")
        SettingsNavRow(title = "access_log.txt", onClick = {})
        SettingsNavRow(title = "subscription_log.txt", onClick = {})
        SettingsSectionHeader("Файлы Xray")
        SettingsNavRow(title = "Пока нет активных серверов", onClick = {})
    }
}
