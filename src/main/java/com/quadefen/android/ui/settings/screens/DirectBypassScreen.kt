/*
 * Shows three domain-group switches, a custom-domain field and a count of custom domains, all read
 * from SettingsViewModel.settings. Every change goes through viewModel.update, so the controls
 * move only once the stored settings flow back to this screen. A switch's position comes from the
 * stored set itself, not from separate on/off state.
 */
package com.quadefen.android.ui.settings.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quadefen.android.R
import com.quadefen.android.ui.common.ScreenScaffold
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.components.SettingsSectionHeader
import com.quadefen.android.ui.settings.components.SettingsSwitchRow
import com.quadefen.android.ui.settings.components.SettingsTextFieldRow
import com.quadefen.android.vpn.xray.DirectBypassDomains

/**
 * Domain groups and custom domains that XrayConfigBuilder routes direct. A group switched on
 * stores its whole list from DirectBypassDomains; switched off it stores an empty set.
 */
@Composable
fun DirectBypassScreen(viewModel: SettingsViewModel, onBack: () -> Unit) {
    // Recomposes on each new settings value; until the stored settings are read, the AppSettings()
    // defaults show.
    val settings by viewModel.settings.collectAsState()
    ScreenScaffold(stringResource(R.string.protection_direct_bypass_header), onBack) {
        // Checked means the stored set is non-empty, so a set that holds even one domain shows as
        // on, and turning it on replaces that set with the group's full list. The trailing lambda
        // fills onChange, which gets the new value from both a row tap and the switch.
        SettingsSwitchRow(
            stringResource(R.string.protection_direct_bypass_banks),
            stringResource(R.string.protection_direct_bypass_banks_desc),
            settings.directBypassBankDomains.isNotEmpty(),
        ) { on -> viewModel.update { it.copy(directBypassBankDomains = if (on) DirectBypassDomains.BANKS.toSet() else emptySet()) } }
        // Same pattern as the banks switch, over its own field and list.
        SettingsSwitchRow(
            stringResource(R.string.protection_direct_bypass_gosuslugi),
            stringResource(R.string.protection_direct_bypass_gosuslugi_desc),
            settings.directBypassGosuslugiDomains.isNotEmpty(),
        ) { on -> viewModel.update { it.copy(directBypassGosuslugiDomains = if (on) DirectBypassDomains.GOSUSLUGI.toSet() else emptySet()) } }
        // Same pattern again; each switch writes only its own field in the copy.
        SettingsSwitchRow(
            stringResource(R.string.protection_direct_bypass_yandex),
            stringResource(R.string.protection_direct_bypass_yandex_desc),
            settings.directBypassYandexDomains.isNotEmpty(),
        ) { on -> viewModel.update { it.copy(directBypassYandexDomains = if (on) DirectBypassDomains.YANDEX.toSet() else emptySet()) } }

        // The field below saves on every keystroke, and each save rebuilds the whole set. For
        // example, "a.ru, b.ru," stores {a.ru, b.ru}, and the field keeps the trailing comma as it
        // was typed.
        SettingsSectionHeader(stringResource(R.string.direct_bypass_custom_header))
        // Comma-separated; blank entries are dropped and each domain is stored once.
        SettingsTextFieldRow(
            stringResource(R.string.direct_bypass_custom_field),
            settings.directBypassCustomDomains.joinToString(", "),
        ) { v -> viewModel.update { it.copy(directBypassCustomDomains = v.split(',').map { d -> d.trim() }.filter { d -> d.isNotEmpty() }.toSet()) } }
        // Counts the stored set, not the typed text, so "a.ru, b.ru, a.ru" shows 2.
        Text(
            stringResource(R.string.direct_bypass_selected_count, settings.directBypassCustomDomains.size),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
