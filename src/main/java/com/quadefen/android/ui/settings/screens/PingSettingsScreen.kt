/*
 * Renders the ping settings screen with a radio list for the ping type, dropdowns for proxy mode
 * and result display, and a text field for the test URL. Each control reads its current value from
 * the view model's settings state. It writes back through viewModel.update with a copy of the
 * settings that changes one field. The screen keeps no local state and recomposes from each new
 * settings value.
 */
package com.quadefen.android.ui.settings.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.quadefen.android.R
import com.quadefen.android.data.model.PingProxyMode
import com.quadefen.android.data.model.PingResultDisplay
import com.quadefen.android.data.model.PingType
import com.quadefen.android.ui.common.ScreenScaffold
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.components.SettingsDropdownRow
import com.quadefen.android.ui.settings.components.SettingsSectionHeader
import com.quadefen.android.ui.settings.components.SettingsTextFieldRow

@Composable
fun PingSettingsScreen(viewModel: SettingsViewModel, onBack: () -> Unit) {
    // collectAsState subscribes to the settings flow, so each emitted settings value recomposes
    // this screen. The `by` delegate unwraps the current value.
    val settings by viewModel.settings.collectAsState()
    ScreenScaffold(title = stringResource(R.string.settings_ping), onBack = onBack) {
        SettingsSectionHeader(stringResource(R.string.settings_ping_type))
        val typeOptions = listOf(PingType.PROXY_GET to "via Proxy GET", PingType.PROXY_HEAD to "via Proxy HEAD", PingType.TCP to "TCP", PingType.ICMP to "ICMP")
        typeOptions.forEach { (t, label) ->
            Row(modifier = Modifier.fillMaxWidth().clickable { viewModel.update { it.copy(pingType = t) } }.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The radio button runs the same update as the row's click handler, so tapping
                // either the label row or the button selects this type.
                RadioButton(selected = settings.pingType == t, onClick = { viewModel.update { s -> s.copy(pingType = t) } })
                Text(label, modifier = Modifier.padding(start = 8.dp))
            }
        }
        // The label lambda's when has no else branch. Adding a PingProxyMode entry stops
        // compilation until that entry gets a label here.
        SettingsDropdownRow(stringResource(R.string.settings_ping_proxy_mode), PingProxyMode.entries, settings.pingProxyMode, { when (it) { PingProxyMode.DEFAULT -> "Default"; PingProxyMode.DOUBLE -> "Double"; PingProxyMode.KEEP_ALIVE -> "KeepAlive" } }) {
            viewModel.update { s -> s.copy(pingProxyMode = it) }
        }
        // Every text change is written straight into settings, with no validation of the URL on
        // this screen.
        SettingsTextFieldRow(stringResource(R.string.settings_ping_url), settings.pingTestUrl, { viewModel.update { s -> s.copy(pingTestUrl = it) } })
        // Any display value other than TIME gets the second label, so a new entry would show that
        // label too.
        SettingsDropdownRow(stringResource(R.string.settings_ping_result_display), PingResultDisplay.entries, settings.pingResultDisplay, { if (it == PingResultDisplay.TIME) "Время" else "Значок" }) {
            viewModel.update { s -> s.copy(pingResultDisplay = it) }
        }
    }
}
