/*
 * Shows an editable form for routing and DNS settings. Current values come from the view model's
 * settings flow, and each change goes back through viewModel.update as a copy of the settings
 * object with one field replaced. Every row reads the collected snapshot, so an edit shows up in
 * the form only after the flow emits the updated object. A final button rewrites all the routing
 * fields in a single update call.
 */
package com.quadefen.android.ui.settings.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quadefen.android.data.model.DnsType
import com.quadefen.android.data.model.DomainStrategy
import com.quadefen.android.ui.common.ScreenScaffold
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.components.SettingsDropdownRow
import com.quadefen.android.ui.settings.components.SettingsSectionHeader
import com.quadefen.android.ui.settings.components.SettingsSwitchRow
import com.quadefen.android.ui.settings.components.SettingsTextFieldRow

@Composable
fun RoutingProfileScreen(viewModel: SettingsViewModel, onBack: () -> Unit) {
    // collectAsState recomposes the screen on every emission, and s is the one snapshot that all
    // rows below read from.
    val s by viewModel.settings.collectAsState()
    ScreenScaffold("Профиль маршрутизации", onBack) {
        SettingsSectionHeader("Geo-файлы")
        // Each callback copies only its own field, so every other setting keeps the value it had
        // in the object passed to update.
        SettingsTextFieldRow("GeoSite File URL", s.geoSiteUrl, { v -> viewModel.update { it.copy(geoSiteUrl = v) } })
        SettingsTextFieldRow("GeoIP File URL", s.geoIpUrl, { v -> viewModel.update { it.copy(geoIpUrl = v) } })

        SettingsSectionHeader("Domain Settings")
        SettingsSwitchRow("Enable Fake DNS", null, s.fakeDnsEnabled, { v -> viewModel.update { it.copy(fakeDnsEnabled = v) } })
        // The options are all enum entries in declaration order, and each is labelled by its
        // constant name.
        SettingsDropdownRow("Domain Strategy", DomainStrategy.entries, s.domainStrategy, { it.name }, { v -> viewModel.update { it.copy(domainStrategy = v) } })

        SettingsSectionHeader("DNS Remote")
        SettingsDropdownRow("DNS Type", DnsType.entries, s.dnsRemoteType, { it.name }, { v -> viewModel.update { it.copy(dnsRemoteType = v) } })
        SettingsTextFieldRow("Remote Domain", s.dnsRemoteDomain, { v -> viewModel.update { it.copy(dnsRemoteDomain = v) } })
        SettingsTextFieldRow("Remote IP", s.dnsRemoteIp, { v -> viewModel.update { it.copy(dnsRemoteIp = v) } })

        SettingsSectionHeader("DNS Domestic")
        // This section offers the same DnsType entries as the remote section but reads and writes
        // the separate domestic fields.
        SettingsDropdownRow("DNS Type", DnsType.entries, s.dnsDomesticType, { it.name }, { v -> viewModel.update { it.copy(dnsDomesticType = v) } })
        SettingsTextFieldRow("Domestic Domain", s.dnsDomesticDomain, { v -> viewModel.update { it.copy(dnsDomesticDomain = v) } })
        SettingsTextFieldRow("Domestic IP", s.dnsDomesticIp, { v -> viewModel.update { it.copy(dnsDomesticIp = v) } })

        // Resets all routing settings, including the custom rule lists, to their defaults
        TextButton(onClick = {
            viewModel.update {
                // Setting every field in one copy applies the whole reset in a single update, and
                // the three rule lists become empty strings.
                it.copy(
                    directRules = "",
                    proxyRules = "",
                    blockRules = "",
                    geoSiteUrl = "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geosite.dat",
                    geoIpUrl = "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geoip.dat",
                    fakeDnsEnabled = false,
                    domainStrategy = DomainStrategy.IP_IF_NON_MATCH,
                    dnsRemoteType = DnsType.DOH,
                    dnsRemoteDomain = "https://cloudflare-dns.com/dns-query",
                    dnsRemoteIp = "1.1.1.1",
                    dnsDomesticType = DnsType.DOH,
                    dnsDomesticDomain = "https://dns.google/dns-query",
                    dnsDomesticIp = "8.8.8.8"
                )
            }
        }, modifier = Modifier.padding(16.dp)) {
            Text("По умолчанию")
        }
    }
}
