package com.quadefen.android.ui.settings.screens

import android.text.format.Formatter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.quadefen.android.R
import com.quadefen.android.ui.common.ScreenScaffold
import com.quadefen.android.ui.settings.components.SettingsSectionHeader
import com.quadefen.android.vpn.VpnConnectionState
import com.quadefen.android.vpn.XrayProxyEngine
import kotlinx.coroutines.delay

/**
 * Traffic of the running engine and the time since the session connected. Both are zero or empty
 * while disconnected.
 */
@Composable
fun StatisticsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Ticks once a second, the rate at which the engine polls its stats, so the figures below are
    // read again each second.
    val now by produceState(System.currentTimeMillis()) {
        while (true) {
            delay(1_000)
            value = System.currentTimeMillis()
        }
    }
    val since by VpnConnectionState.connectedSince.collectAsState()
    val stats = remember(now) { XrayProxyEngine.latestStats }
    fun size(bytes: Long) = Formatter.formatShortFileSize(context, bytes)
    val seconds = since?.let { (now - it).coerceAtLeast(0) / 1000 }

    ScreenScaffold(stringResource(R.string.settings_statistics), onBack) {
        SettingsSectionHeader("Сессия")
        InfoRow(
            "Время подключения",
            seconds?.let { stringResource(R.string.connection_ads_time_format, it / 3600, it / 60 % 60, it % 60) } ?: "—",
        )
        InfoRow("Скорость", "↑ ${size(stats.upBytesPerSecond)}/s  ↓ ${size(stats.downBytesPerSecond)}/s")
        SettingsSectionHeader("Трафик")
        InfoRow("Через прокси", "↑ ${size(stats.proxyUpBytes)}  ↓ ${size(stats.proxyDownBytes)}")
        InfoRow("Напрямую", "↑ ${size(stats.directUpBytes)}  ↓ ${size(stats.directDownBytes)}")
    }
}
