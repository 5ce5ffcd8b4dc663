/*
 * Renders the routing settings screen: it reads the settings state from SettingsViewModel and
 * writes each edit back through viewModel.update as a copy with one field changed. Switches and
 * dropdowns store the chosen value as-is, while the three rule text fields pass their committed
 * text through stripUnsupportedGeoRules before storing it. The profile row only invokes
 * onOpenProfile and leaves navigation to the caller.
 */
package com.quadefen.android.ui.settings.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import com.quadefen.android.R
import com.quadefen.android.data.model.RoutingOrder
import com.quadefen.android.ui.common.ScreenScaffold
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.components.SettingsDropdownRow
import com.quadefen.android.ui.settings.components.SettingsNavRow
import com.quadefen.android.ui.settings.components.SettingsSectionHeader
import com.quadefen.android.ui.settings.components.SettingsSwitchRow
import com.quadefen.android.ui.settings.components.SettingsTextFieldRow

/**
 * Options for the user agent dropdown; the identity label lambda shows each string unchanged, and
 * the picked string is stored directly.
 */
private val USER_AGENTS = listOf("chrome-android", "safari-mac", "chrome-win", "safari-ios", "firefox-win")

// Inline rule lists (proxy/direct/block) don't support geosite:*/geoip:*
// entries, so any such entry is stripped when the list is saved.
private val GEO_RULE_PREFIXES = listOf("geosite:", "geoip:")

/**
 * Matching uses the trimmed, lowercased rule, so "GeoIP:x" is dropped too, while kept rules keep
 * their original spacing and case; for example "a.com, GEOIP:ru,b" becomes "a.com,b".
 */
private fun stripUnsupportedGeoRules(text: String): String =
    text.split(',').filter { rule ->
        val r = rule.trim().lowercase()
        GEO_RULE_PREFIXES.none { r.startsWith(it) }
    }.joinToString(",")

/**
 * The when is exhaustive over RoutingOrder, so a new enum entry will not compile until it gets a
 * label here.
 */
private fun orderLabel(order: RoutingOrder): String = when (order) {
    RoutingOrder.BLOCK_PROXY_DIRECT -> "block → proxy → direct"
    RoutingOrder.BLOCK_DIRECT_PROXY -> "block → direct → proxy"
    RoutingOrder.PROXY_DIRECT_BLOCK -> "proxy → direct → block"
    RoutingOrder.PROXY_BLOCK_DIRECT -> "proxy → block → direct"
    RoutingOrder.DIRECT_PROXY_BLOCK -> "direct → proxy → block"
    RoutingOrder.DIRECT_BLOCK_PROXY -> "direct → block → proxy"
}

@Composable
fun RoutingScreen(viewModel: SettingsViewModel, onOpenProfile: () -> Unit, onBack: () -> Unit) {
    // Collecting as state recomposes the screen on each settings emission, so every row reflects
    // the latest saved values.
    val settings by viewModel.settings.collectAsState()
    ScreenScaffold(stringResource(R.string.settings_routing), onBack) {
        SettingsSwitchRow(stringResource(R.string.settings_use_routing), checked = settings.useRouting) { v -> viewModel.update { it.copy(useRouting = v) } }
        SettingsSwitchRow("Глобальный прокси", "Если выключено, весь трафик идёт мимо прокси, кроме указанных в правилах маршрутов", settings.globalProxyEnabled) { v -> viewModel.update { it.copy(globalProxyEnabled = v) } }
        SettingsDropdownRow(stringResource(R.string.settings_user_agent), USER_AGENTS, settings.routingUserAgent, { it }, { v -> viewModel.update { it.copy(routingUserAgent = v) } })
        // RoutingOrder.entries offers every order in declaration order.
        SettingsDropdownRow("Порядок маршрутизации", RoutingOrder.entries, settings.routingOrder, { orderLabel(it) }, { v -> viewModel.update { it.copy(routingOrder = v) } })
        SettingsSectionHeader("Правила")
        // Read once in composable scope because the onCommit lambdas below cannot call
        // stringResource.
        val geoNote = stringResource(R.string.settings_routing_geo_unsupported)
        // Stripping happens only on commit, so it shapes the saved value rather than the text
        // while it is being typed.
        SettingsTextFieldRow("Proxy", settings.proxyRules, onCommit = { v -> viewModel.update { it.copy(proxyRules = stripUnsupportedGeoRules(v)) } }, unsupportedNote = geoNote)
        SettingsTextFieldRow("Direct", settings.directRules, onCommit = { v -> viewModel.update { it.copy(directRules = stripUnsupportedGeoRules(v)) } }, unsupportedNote = geoNote)
        SettingsTextFieldRow("Block", settings.blockRules, onCommit = { v -> viewModel.update { it.copy(blockRules = stripUnsupportedGeoRules(v)) } }, unsupportedNote = geoNote)
        SettingsNavRow("Профиль маршрутизации", "Geosite/GeoIP, Fake DNS, DNS remote/domestic", onOpenProfile)
    }
}
