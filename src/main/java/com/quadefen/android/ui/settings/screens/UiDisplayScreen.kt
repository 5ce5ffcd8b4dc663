/*
 * Shows the display settings: two switches and a font-size dropdown inside the shared scaffold,
 * all fed by the view model's settings flow. Each control writes back through viewModel.update
 * with a copy that changes one field. The rows then show the new value when the flow emits it.
 */
package com.quadefen.android.ui.settings.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import com.quadefen.android.R
import com.quadefen.android.data.model.FontSize
import com.quadefen.android.ui.common.ScreenScaffold
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.components.SettingsDropdownRow
import com.quadefen.android.ui.settings.components.SettingsSwitchRow

@Composable
fun UiDisplayScreen(viewModel: SettingsViewModel, onBack: () -> Unit) {
    // collectAsState recomposes this screen on each emission, so every row reads one consistent
    // snapshot.
    val appSettings by viewModel.settings.collectAsState()
    ScreenScaffold(stringResource(R.string.settings_ui_display), onBack) {
        SettingsSwitchRow(stringResource(R.string.settings_show_speed), stringResource(R.string.settings_show_speed_desc), appSettings.showSpeedInNotification) {
            viewModel.update { s -> s.copy(showSpeedInNotification = it) }
        }
        SettingsDropdownRow(
            stringResource(R.string.settings_font_size),
            FontSize.entries,
            appSettings.fontSize,
            {
                // This when is used as a value and has no else branch, so adding a FontSize entry
                // fails to compile until it gets a label here.
                when (it) {
                    FontSize.SMALL -> stringResource(R.string.dropdown_small)
                    FontSize.NORMAL -> stringResource(R.string.dropdown_normal)
                    FontSize.LARGE -> stringResource(R.string.dropdown_large)
                }
            },
            { viewModel.update { s -> s.copy(fontSize = it) } }
        )
        // Title and description are literal text, not string resources.
        SettingsSwitchRow(
            "Live Update уведомления",
            "Показывать сессию VPN как Live Update (Android 12+)",
            appSettings.liveUpdateNotifications
        ) { viewModel.update { s -> s.copy(liveUpdateNotifications = it) } }
    }
}
