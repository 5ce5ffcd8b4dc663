/*
 * Shows the fragmentation settings screen, driven by the settings state collected from the view
 * model. Each row writes back through viewModel.update with a copy of the settings that changes
 * one field. The rows under the master switch appear only while fragmentation is on. The chosen
 * type then decides whether three Xray fields or one options field is shown.
 */
package com.quadefen.android.ui.settings.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import com.quadefen.android.R
import com.quadefen.android.data.model.FragmentationPacket
import com.quadefen.android.data.model.FragmentationType
import com.quadefen.android.ui.common.ScreenScaffold
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.components.SettingsDropdownRow
import com.quadefen.android.ui.settings.components.SettingsSwitchRow
import com.quadefen.android.ui.settings.components.SettingsTextFieldRow

/** Fragmentation detail screen. */
@Composable
fun FragmentationScreen(viewModel: SettingsViewModel, onBack: () -> Unit) {
    // collectAsState re-reads settings on each emission, so every update below recomposes this
    // screen with the new values.
    val settings by viewModel.settings.collectAsState()
    ScreenScaffold(stringResource(R.string.settings_fragmentation), onBack) {
        SettingsSwitchRow(
            stringResource(R.string.settings_fragmentation),
            stringResource(R.string.settings_fragmentation_desc),
            settings.useFragmentation,
        ) { v -> viewModel.update { it.copy(useFragmentation = v) } }

        // Hiding these rows does not reset their fields, so turning the switch back on restores
        // the earlier type, packets and values.
        if (settings.useFragmentation) {
            SettingsDropdownRow(
                stringResource(R.string.settings_fragmentation_type),
                FragmentationType.entries,
                settings.fragmentationType,
                { it.name },
                { v -> viewModel.update { it.copy(fragmentationType = v) } },
            )
            // Labels come from the lambda below, not the entry name: TLSHELLO shows "tlshello" and
            // any other entry shows "1-3".
            SettingsDropdownRow(
                stringResource(R.string.settings_fragmentation_packets),
                FragmentationPacket.entries,
                settings.fragmentationPacket,
                { if (it == FragmentationPacket.TLSHELLO) "tlshello" else "1-3" },
                { v -> viewModel.update { it.copy(fragmentationPacket = v) } },
            )

            // Changing the type away from XRAY only hides these three fields; copy leaves their
            // stored values untouched.
            if (settings.fragmentationType == FragmentationType.XRAY) {
                // Each text field stores the string exactly as typed, with no parsing or range
                // check on this screen.
                SettingsTextFieldRow(
                    stringResource(R.string.settings_fragmentation_length),
                    settings.fragmentationLength,
                ) { v -> viewModel.update { it.copy(fragmentationLength = v) } }
                SettingsTextFieldRow(
                    stringResource(R.string.settings_fragmentation_interval),
                    settings.fragmentationInterval,
                ) { v -> viewModel.update { it.copy(fragmentationInterval = v) } }
                SettingsTextFieldRow(
                    stringResource(R.string.settings_fragmentation_max_split),
                    settings.fragmentationMaxSplit,
                ) { v -> viewModel.update { it.copy(fragmentationMaxSplit = v) } }
            } else {
                // Non-Xray types take a single free-form options field.
                SettingsTextFieldRow(
                    "Options",
                    settings.fragmentationAdvancedOptions,
                ) { v -> viewModel.update { it.copy(fragmentationAdvancedOptions = v) } }
            }
        }
    }
}
