/*
 * Shows and edits the noise-traffic settings held by the settings view model. The screen reads one
 * settings snapshot from the view model's state flow and recomposes whenever it changes. Every
 * control writes back by passing update a function that copies the snapshot with one field
 * replaced, so the screen keeps no state of its own.
 */
package com.quadefen.android.ui.settings.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import com.quadefen.android.R
import com.quadefen.android.data.model.NoisesPacketType
import com.quadefen.android.ui.common.ScreenScaffold
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.components.SettingsDropdownRow
import com.quadefen.android.ui.settings.components.SettingsSwitchRow
import com.quadefen.android.ui.settings.components.SettingsTextFieldRow

@Composable
fun NoisesScreen(viewModel: SettingsViewModel, onBack: () -> Unit) {
    val settings by viewModel.settings.collectAsState()
    ScreenScaffold(stringResource(R.string.settings_noises), onBack) {
        SettingsSwitchRow(stringResource(R.string.settings_noises), "Генерация «мусорного» UDP-трафика для маскировки", settings.enableNoises) { viewModel.update { s -> s.copy(enableNoises = it) } }
        // The detail rows appear only while noises are enabled; switching off hides them but keeps
        // their stored values.
        if (settings.enableNoises) {
            // Offers every NoisesPacketType entry, labelled by its lowercase enum name.
            SettingsDropdownRow("Тип", NoisesPacketType.entries, settings.noisesType, { it.name.lowercase() }) { viewModel.update { s -> s.copy(noisesType = it) } }
            // Text is stored as typed; this screen does no parsing or range check.
            SettingsTextFieldRow("Packet", settings.noisesPacket, { viewModel.update { s -> s.copy(noisesPacket = it) } })
            SettingsTextFieldRow("Delay", settings.noisesDelay, { viewModel.update { s -> s.copy(noisesDelay = it) } })
            SettingsTextFieldRow("Rand", settings.noisesRand, { viewModel.update { s -> s.copy(noisesRand = it) } })
            SettingsTextFieldRow("RandRange", settings.noisesRandRange, { viewModel.update { s -> s.copy(noisesRandRange = it) } })
        }
    }
}
