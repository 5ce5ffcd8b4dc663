/*
 * Renders the VPN settings screen as a column of rows bound to the view model's settings state.
 * Every edit goes through viewModel.update with a copy of the current settings that changes one
 * field. The screen redraws whenever the settings flow emits, so each row shows the stored value.
 * Two rows leave the screen: one calls the caller's excluded-routes callback, the other opens a
 * system battery-optimization screen.
 */
package com.quadefen.android.ui.settings.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.quadefen.android.R
import com.quadefen.android.data.model.ServiceMode
import com.quadefen.android.ui.common.ScreenScaffold
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.components.SettingsDropdownRow
import com.quadefen.android.ui.settings.components.SettingsNavRow
import com.quadefen.android.ui.settings.components.SettingsSwitchRow
import com.quadefen.android.ui.settings.components.SettingsTextFieldRow

@Composable
fun VpnSettingsScreen(
    viewModel: SettingsViewModel,
    onOpenExcludedRoutes: () -> Unit,
    onBack: () -> Unit,
) {
    // collectAsState makes each update call below trigger a recomposition with the new values, so
    // the rows never keep their own copy of the state.
    val settings by viewModel.settings.collectAsState()
    // Read here during composition because the click lambda for the background-activity row runs
    // outside composition, where LocalContext cannot be read.
    val context = LocalContext.current

    ScreenScaffold(stringResource(R.string.settings_vpn), onBack) {
        SettingsSwitchRow(
            title = stringResource(R.string.settings_local_dns),
            checked = settings.useLocalDns,
            onCheckedChange = { v -> viewModel.update { it.copy(useLocalDns = v) } },
        )

        // Text that doesn't parse as an Int keeps the previous port, and since the field shows
        // settings.localDnsPort, the input snaps back. Example: clearing the field or typing "53a"
        // leaves 53 in place.
        SettingsTextFieldRow(
            label = stringResource(R.string.settings_local_dns_port),
            value = settings.localDnsPort.toString(),
            onValueChange = { v -> viewModel.update { it.copy(localDnsPort = v.toIntOrNull() ?: it.localDnsPort) } },
            isNumber = true,
        )

        SettingsSwitchRow(
            title = stringResource(R.string.settings_dns_from_json),
            checked = settings.useDnsFromJson,
            onCheckedChange = { v -> viewModel.update { it.copy(useDnsFromJson = v) } },
        )

        SettingsSwitchRow(
            title = stringResource(R.string.settings_sniffing),
            checked = settings.packetSniffing,
            onCheckedChange = { v -> viewModel.update { it.copy(packetSniffing = v) } },
        )

        // Labels are fixed strings rather than resources: VPN shows "VPN", and any other
        // ServiceMode entry shows the same second label.
        SettingsDropdownRow(
            label = stringResource(R.string.settings_service_mode),
            options = ServiceMode.entries,
            selected = settings.serviceMode,
            optionLabel = { mode ->
                if (mode == ServiceMode.VPN) "VPN" else "Только прокси"
            },
            onSelect = { mode -> viewModel.update { it.copy(serviceMode = mode) } },
        )

        SettingsSwitchRow(
            title = stringResource(R.string.settings_resolve_server),
            checked = settings.enableServerResolving,
            onCheckedChange = { v -> viewModel.update { it.copy(enableServerResolving = v) } },
        )

        // The DNS ip and domain fields are only shown while resolving is enabled; hiding them does
        // not clear their stored values.
        if (settings.enableServerResolving) {
            SettingsTextFieldRow(
                label = "DNS ip",
                value = settings.resolveDnsIp,
                onValueChange = { v -> viewModel.update { it.copy(resolveDnsIp = v) } },
            )
            SettingsTextFieldRow(
                label = "DNS domain",
                value = settings.resolveDnsDomain,
                onValueChange = { v -> viewModel.update { it.copy(resolveDnsDomain = v) } },
            )
        }

        SettingsNavRow(
            title = stringResource(R.string.settings_excluded_routes),
            onClick = onOpenExcludedRoutes,
        )

        SettingsNavRow(
            title = stringResource(R.string.settings_background_activity),
            subtitle = stringResource(R.string.settings_background_activity_desc),
            onClick = { openBatteryOptimizationSettings(context) },
        )
    }
}

// Opens the app details if already exempt, otherwise asks to exempt the app from battery optimizations.
private fun openBatteryOptimizationSettings(context: Context) {
    val powerManager = context.getSystemService(PowerManager::class.java)
    val isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.packageName)
    // Example: an app that is already exempt gets its app-details page; otherwise the system
    // request dialog for this package opens.
    val intent = if (isIgnoringBatteryOptimizations) {
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
    } else {
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
    }
    // runCatching discards any exception from startActivity, such as when no activity handles the
    // intent, so the tap does nothing instead of crashing.
    runCatching { context.startActivity(intent) }
}
