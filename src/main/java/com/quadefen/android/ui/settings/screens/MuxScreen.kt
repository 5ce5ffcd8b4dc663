/*
 * Renders the multiplexing settings screen from the view model's settings state. A switch turns
 * mux on or off, and only while it is on do two connection-count fields and a QUIC-handling
 * dropdown appear. Each control writes back through viewModel.update with a copy of the current
 * settings.
 */
package com.quadefen.android.ui.settings.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import com.quadefen.android.R
import com.quadefen.android.data.model.MuxQuicHandling
import com.quadefen.android.ui.common.ScreenScaffold
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.components.SettingsDropdownRow
import com.quadefen.android.ui.settings.components.SettingsSwitchRow
import com.quadefen.android.ui.settings.components.SettingsTextFieldRow

@Composable
fun MuxScreen(viewModel: SettingsViewModel, onBack: () -> Unit) {
    // Collecting the settings flow as state makes each update recompose the screen, so every
    // control shows the stored value.
    val settings by viewModel.settings.collectAsState()
    ScreenScaffold(stringResource(R.string.settings_mux), onBack) {
        SettingsSwitchRow(
            stringResource(R.string.settings_mux),
            "Мультиплексирует несколько соединений в одно. Применяется ко всем конфигурациям серверов.",
            settings.useMux,
            { viewModel.update { s -> s.copy(useMux = it) } },
        )
        // Hiding these rows while mux is off leaves their stored values untouched.
        if (settings.useMux) {
            // Non-numeric input keeps the previous value
            SettingsTextFieldRow("TCP connections", settings.muxTcpConcurrency.toString(), {
                // Clearing the field gives null from toIntOrNull, so the old count, say 8, stays,
                // while "-1" parses and is stored.
                viewModel.update { s -> s.copy(muxTcpConcurrency = it.toIntOrNull() ?: s.muxTcpConcurrency) }
            }, true)
            SettingsTextFieldRow("XUDP connections", settings.muxXudpConcurrency.toString(), {
                // Uses the same fallback as the TCP field, so a partly typed value such as "4x"
                // keeps the previous count.
                viewModel.update { s -> s.copy(muxXudpConcurrency = it.toIntOrNull() ?: s.muxXudpConcurrency) }
            }, true)
            // Offers every MuxQuicHandling entry, each labelled by its enum name in lowercase.
            SettingsDropdownRow(
                "Handling of QUIC",
                MuxQuicHandling.entries,
                settings.muxQuicHandling,
                { it.name.lowercase() },
                { viewModel.update { s -> s.copy(muxQuicHandling = it) } },
            )
        }
    }
}
