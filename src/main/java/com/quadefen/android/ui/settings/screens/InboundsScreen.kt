/*
 * Shows and edits the SOCKS and HTTP inbound settings as a Compose screen. It reads the view
 * model's settings state, so every change it makes redraws the screen. Each row writes back
 * through viewModel.update, which copies the current settings with one field changed. Username and
 * password rows appear only in MANUAL auth mode, and the HTTP rows appear only while HTTP inbound
 * is enabled.
 */
package com.quadefen.android.ui.settings.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import com.quadefen.android.R
import com.quadefen.android.data.model.InboundAuthMode
import com.quadefen.android.ui.common.ScreenScaffold
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.components.SettingsDropdownRow
import com.quadefen.android.ui.settings.components.SettingsSectionHeader
import com.quadefen.android.ui.settings.components.SettingsSwitchRow
import com.quadefen.android.ui.settings.components.SettingsTextFieldRow

/**
 * Gives each auth mode a fixed Russian label. The when has no else branch, so a new
 * InboundAuthMode value will not compile until it gets a label here.
 */
private fun authModeLabel(mode: InboundAuthMode) = when (mode) {
    InboundAuthMode.AUTO -> "Авто"
    InboundAuthMode.MANUAL -> "Вручную"
    InboundAuthMode.FROM_JSON -> "Из JSON"
    InboundAuthMode.DISABLE -> "Отключить"
}

@Composable
fun InboundsScreen(viewModel: SettingsViewModel, onBack: () -> Unit) {
    val settings by viewModel.settings.collectAsState()
    ScreenScaffold(stringResource(R.string.settings_inbounds), onBack) {
        SettingsSectionHeader("Socks")
        // Non-numeric input keeps the current port.
        SettingsTextFieldRow("Порт SOCKS5", settings.socksPort.toString(),
            { viewModel.update { s -> s.copy(socksPort = it.toIntOrNull() ?: s.socksPort) } },
            true)
        // Offers every InboundAuthMode in enum declaration order and labels each one through
        // authModeLabel.
        SettingsDropdownRow("Режим авторизации", InboundAuthMode.entries,
            settings.socksAuthMode, { authModeLabel(it) },
            { mode -> viewModel.update { s -> s.copy(socksAuthMode = mode) } })
        // Changing the mode only replaces socksAuthMode, so a saved user and password stay in
        // settings while their rows are hidden.
        if (settings.socksAuthMode == InboundAuthMode.MANUAL) {
            SettingsTextFieldRow("Пользователь", settings.socksUser,
                { viewModel.update { s -> s.copy(socksUser = it) } })
            SettingsTextFieldRow("Пароль", settings.socksPassword,
                { viewModel.update { s -> s.copy(socksPassword = it) } })
        }

        SettingsSectionHeader("Http")
        SettingsSwitchRow("Включить HTTP inbound", checked = settings.httpInboundEnabled,
            onCheckedChange = { viewModel.update { s -> s.copy(httpInboundEnabled = it) } })
        // Turning HTTP off hides the port and auth rows, but their stored values are kept.
        if (settings.httpInboundEnabled) {
            // Text that parses as an Int is stored as it is, so "8080" becomes 8080, while empty
            // text gives null and keeps the old httpPort.
            SettingsTextFieldRow("Порт HTTP", settings.httpPort.toString(),
                { viewModel.update { s -> s.copy(httpPort = it.toIntOrNull() ?: s.httpPort) } },
                true)
            SettingsDropdownRow("Режим авторизации", InboundAuthMode.entries,
                settings.httpAuthMode, { authModeLabel(it) },
                { mode -> viewModel.update { s -> s.copy(httpAuthMode = mode) } })
            if (settings.httpAuthMode == InboundAuthMode.MANUAL) {
                SettingsTextFieldRow("Пользователь", settings.httpUser,
                    { viewModel.update { s -> s.copy(httpUser = it) } })
                SettingsTextFieldRow("Пароль", settings.httpPassword,
                    { viewModel.update { s -> s.copy(httpPassword = it) } })
            }
        }
    }
}
