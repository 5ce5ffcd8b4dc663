/*
 * Renders the root settings screen: it gets a SettingsViewModel built from the application's
 * settings repository, collects its settings as Compose state, and draws rows grouped under
 * interface, tunnel, advanced, other and info headers. Each row either navigates through the
 * NavHostController to a "settings/..." route or writes one changed field back with vm.update and
 * a copy of the current settings, and the screen then recomposes from the new emission. Some rows
 * are composed only while a flag is set, such as the MTU field under Xray TUN and the LAN details.
 * LanSharingDetail shows an IPv4 address found by scanning the device's network interfaces.
 */
package com.quadefen.android.ui.settings.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.quadefen.android.R
import com.quadefen.android.VaylorApp
import com.quadefen.android.data.model.AppTheme
import com.quadefen.android.data.model.PreferredIpType
import com.quadefen.android.ui.common.ScreenScaffold
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.components.SettingsDivider
import com.quadefen.android.ui.settings.components.SettingsDropdownRow
import com.quadefen.android.ui.settings.components.SettingsNavRow
import com.quadefen.android.ui.settings.components.SettingsSectionHeader
import com.quadefen.android.ui.settings.components.SettingsSwitchRow
import com.quadefen.android.ui.settings.components.SettingsTextFieldRow
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

@Composable
fun SettingsRootScreen(
    navController: NavHostController,
    onBack: () -> Unit
) {
    // The cast requires the application object to be VaylorApp; any other Application class makes
    // this throw ClassCastException.
    val app = LocalContext.current.applicationContext as VaylorApp
    // viewModel returns the instance already held by the current ViewModelStoreOwner, so the
    // factory only runs on first creation and settings survive recomposition and configuration
    // changes.
    val vm: SettingsViewModel = viewModel(factory = SettingsViewModel.Factory(app.settingsRepository))
    // Delegating to the collected state makes every new settings emission recompose the whole
    // scaffold content below.
    val settings by vm.settings.collectAsState()

    // The scaffold receives onBack, so leaving this screen is left to the caller rather than to
    // navController.
    ScreenScaffold(stringResource(R.string.settings_title), onBack) {
        SettingsSectionHeader(stringResource(R.string.settings_section_interface))
        SettingsNavRow(stringResource(R.string.settings_language), onClick = { navController.navigate("settings/language") })
        // Offers every AppTheme entry, labelled through themeLabel; picking one replaces only the
        // theme field of the stored settings.
        SettingsDropdownRow(
            label = stringResource(R.string.settings_theme),
            options = AppTheme.entries,
            selected = settings.theme,
            labelFor = { themeLabel(it) },
            onSelect = { vm.update { s -> s.copy(theme = it) } }
        )
        SettingsNavRow(stringResource(R.string.settings_ui_display), onClick = { navController.navigate("settings/ui_display") })

        SettingsDivider()
        SettingsSectionHeader(stringResource(R.string.settings_section_tunnel))
        SettingsNavRow(
            label = stringResource(R.string.settings_routing),
            subtitle = stringResource(R.string.settings_routing_desc),
            onClick = { navController.navigate("settings/routing") }
        )
        SettingsNavRow(stringResource(R.string.settings_per_app_proxy), onClick = { navController.navigate("settings/per_app_proxy") })
        // The subtitle shows the localized "auto" label while fragmentation is on and is null, so
        // no subtitle at all, while it is off.
        SettingsNavRow(
            stringResource(R.string.settings_fragmentation),
            subtitle = if (settings.useFragmentation) stringResource(R.string.dropdown_auto) else null,
            onClick = { navController.navigate("settings/fragmentation") }
        )
        SettingsNavRow(
            stringResource(R.string.settings_noises),
            subtitle = if (settings.enableNoises) "On" else "Off",
            onClick = { navController.navigate("settings/noises") }
        )
        SettingsNavRow(
            stringResource(R.string.settings_mux),
            subtitle = if (settings.useMux) "On" else "Off",
            onClick = { navController.navigate("settings/mux") }
        )
        // Options are labelled with their raw enum names, so renaming a PreferredIpType constant
        // changes the visible text.
        SettingsDropdownRow(
            label = stringResource(R.string.settings_preferred_ip),
            options = PreferredIpType.entries,
            selected = settings.preferredIpType,
            labelFor = { it.name },
            onSelect = { vm.update { s -> s.copy(preferredIpType = it) } }
        )
        SettingsNavRow(stringResource(R.string.settings_inbounds), onClick = { navController.navigate("settings/inbounds") })
        SettingsSwitchRow(
            label = stringResource(R.string.settings_xray_tun),
            checked = settings.enableXrayTun,
            onChange = { vm.update { s -> s.copy(enableXrayTun = it) } }
        )
        // The MTU field exists only while Xray TUN is enabled; turning the switch off removes the
        // field but keeps the stored xrayTunMtu.
        if (settings.enableXrayTun) {
            // The shown text is derived from settings, so input that fails toIntOrNull keeps the
            // old MTU and the field snaps back: with 1500 stored, clearing the field yields "" and
            // null, and it shows 1500 again.
            SettingsTextFieldRow(
                label = "Xray TUN MTU",
                value = settings.xrayTunMtu.toString(),
                onValueChange = { value ->
                    vm.update { s -> s.copy(xrayTunMtu = value.toIntOrNull() ?: s.xrayTunMtu) }
                },
                numeric = true
            )
        }
        SettingsSwitchRow(
            label = stringResource(R.string.settings_tunnel_bind_block),
            checked = settings.blockTunnelBinding,
            onChange = { vm.update { s -> s.copy(blockTunnelBinding = it) } }
        )

        SettingsDivider()
        SettingsSectionHeader(stringResource(R.string.settings_section_advanced))
        SettingsNavRow(stringResource(R.string.settings_vpn), onClick = { navController.navigate("settings/vpn") })
        SettingsNavRow(stringResource(R.string.settings_subscriptions), onClick = { navController.navigate("settings/subscriptions") })
        SettingsNavRow(stringResource(R.string.settings_ping), onClick = { navController.navigate("settings/ping") })
        SettingsSwitchRow(
            label = stringResource(R.string.settings_lan_connections),
            checked = settings.allowLanConnections,
            onChange = { vm.update { s -> s.copy(allowLanConnections = it) } }
        )
        // LAN details appear only while LAN connections are allowed and show the ports currently
        // held in settings.
        if (settings.allowLanConnections) {
            LanSharingDetail(
                socksPort = settings.socksPort,
                httpPort = settings.httpPort
            )
        }
        SettingsSwitchRow(
            label = stringResource(R.string.settings_autostart),
            checked = settings.autostartOnBoot,
            onChange = { vm.update { s -> s.copy(autostartOnBoot = it) } }
        )

        SettingsDivider()
        SettingsSectionHeader(stringResource(R.string.settings_section_other))
        SettingsSwitchRow(
            label = "Бета-версия",
            checked = settings.betaVersionEnabled,
            onChange = { vm.update { s -> s.copy(betaVersionEnabled = it) } }
        )
        SettingsNavRow(
            label = "Проверить обновления",
            onClick = { }
        )
        SettingsNavRow(stringResource(R.string.settings_statistics), onClick = { navController.navigate("settings/statistics") })
        SettingsNavRow(stringResource(R.string.settings_logs), onClick = { navController.navigate("settings/logs") })
        SettingsNavRow(stringResource(R.string.settings_reset), onClick = { navController.navigate("settings/reset") })

        SettingsDivider()
        SettingsSectionHeader(stringResource(R.string.settings_section_info))
        SettingsNavRow(stringResource(R.string.settings_faq), onClick = { navController.navigate("settings/faq") })
        SettingsNavRow(
            label = "Сообщить о проблеме",
            onClick = { navController.navigate("settings/report_problem") }
        )
        SettingsNavRow(stringResource(R.string.settings_url_schemes), onClick = { navController.navigate("settings/url_schemes") })
        SettingsNavRow(stringResource(R.string.settings_about), onClick = { navController.navigate("settings/about") })
    }
}

/**
 * Shows where LAN clients can reach the local SOCKS5 and HTTP inbounds, using the given ports and
 * a looked-up device address.
 */
@Composable
private fun LanSharingDetail(socksPort: Int, httpPort: Int) {
    // remember runs the interface scan once while this detail stays in the composition, so a
    // network change is not reflected until the detail is removed and shown again.
    val ip = remember { localIpAddress() }
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        // A null address, meaning no usable interface or a failed scan, is replaced by a prompt to
        // join Wi-Fi.
        Text("Текущий IP: ${ip ?: "подключитесь к Wi-Fi"}", style = MaterialTheme.typography.bodySmall)
        Text("SOCKS5 порт: $socksPort", style = MaterialTheme.typography.bodySmall)
        Text("HTTP порт: $httpPort", style = MaterialTheme.typography.bodySmall)
        Text(
            text = "Внимание: при подключениях из LAN авторизация inbound не применяется.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

// First non-loopback IPv4 address of any interface, or null on failure.
private fun localIpAddress(): String? {
    // Any exception thrown during enumeration turns into null through getOrNull. The first match
    // follows the system's interface order, so the address can belong to an interface other than
    // Wi-Fi.
    return runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { iface -> Collections.list(iface.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { !it.isLoopbackAddress }
            ?.hostAddress
    }.getOrNull()
}

/**
 * Composable only because stringResource needs a composition. The exhaustive when maps each
 * AppTheme to a localized label, so adding an enum entry stops compilation until it gets a branch
 * here.
 */
@Composable
fun themeLabel(theme: AppTheme): String = when (theme) {
    AppTheme.SYSTEM -> stringResource(R.string.dropdown_system)
    AppTheme.LIGHT -> stringResource(R.string.dropdown_light)
    AppTheme.DARK -> stringResource(R.string.dropdown_dark)
}
