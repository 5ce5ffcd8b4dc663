/*
 * Renders the subscription settings screen: first the list of subscription sources from
 * ServersViewModel, then rows bound to fields of SettingsViewModel's settings. Each control reads
 * its value from the collected settings and writes back through viewModel.update with a copy that
 * changes one field, so the screen keeps no settings state of its own. The sources section holds
 * only one local value, the URL awaiting delete confirmation, which decides whether a confirmation
 * dialog is shown.
 */
package com.quadefen.android.ui.settings.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quadefen.android.R
import com.quadefen.android.data.model.ConnectToMode
import com.quadefen.android.data.model.ObservatoryType
import com.quadefen.android.data.model.ServerSortMode
import com.quadefen.android.ui.common.ScreenScaffold
import com.quadefen.android.ui.servers.ServersViewModel
import com.quadefen.android.ui.servers.SubscriptionSourceRow
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.components.SettingsDropdownRow
import com.quadefen.android.ui.settings.components.SettingsSectionHeader
import com.quadefen.android.ui.settings.components.SettingsSwitchRow
import com.quadefen.android.ui.settings.components.SettingsTextFieldRow

@Composable
fun SubscriptionsScreen(
    viewModel: SettingsViewModel,
    serversViewModel: ServersViewModel,
    onBack: () -> Unit,
) {
    // collectAsState recomposes the screen each time the settings flow emits, so every control
    // reflects the value stored by the last update call.
    val settings by viewModel.settings.collectAsState()
    ScreenScaffold(stringResource(R.string.settings_subscriptions), onBack) {
        SubscriptionSourcesSection(serversViewModel)

        SettingsSectionHeader("Группы")
        SettingsSwitchRow(stringResource(R.string.settings_auto_update_subs), null, settings.autoUpdateSubscriptions) {
            viewModel.update { s -> s.copy(autoUpdateSubscriptions = it) }
        }
        SettingsTextFieldRow(
            stringResource(R.string.settings_auto_update_interval),
            settings.autoUpdateIntervalHours.toString(),
            { v ->
                // Invalid input keeps the current interval; valid input is clamped to 1..730 hours
                val hours = v.toIntOrNull()?.coerceIn(1, 730) ?: settings.autoUpdateIntervalHours
                // For example, "1000" stores 730 and "0" stores 1, while an empty or non-numeric
                // entry such as "" or "12a" stores the unchanged interval.
                viewModel.update { it.copy(autoUpdateIntervalHours = hours) }
            },
            true,
        )
        SettingsSwitchRow(stringResource(R.string.settings_update_notifications), null, settings.subscriptionUpdateNotifications) {
            viewModel.update { s -> s.copy(subscriptionUpdateNotifications = it) }
        }
        SettingsSwitchRow(stringResource(R.string.settings_update_on_open), null, settings.updateOnOpen) {
            viewModel.update { s -> s.copy(updateOnOpen = it) }
        }
        SettingsSwitchRow(stringResource(R.string.settings_ping_on_open), null, settings.pingOnOpen) {
            viewModel.update { s -> s.copy(pingOnOpen = it) }
        }
        SettingsSwitchRow(stringResource(R.string.settings_connect_on_open), null, settings.connectOnOpen) {
            viewModel.update { s -> s.copy(connectOnOpen = it) }
        }
        SettingsDropdownRow(stringResource(R.string.settings_connect_to), ConnectToMode.entries, settings.connectToMode, {
            // The when is used as an expression over an enum, so it must cover every ConnectToMode
            // constant; adding a constant makes this label mapping fail to compile until it is
            // handled.
            when (it) { ConnectToMode.RANDOM -> "Случайный"; ConnectToMode.LOWEST_LATENCY -> "С наименьшей задержкой"; ConnectToMode.LAST_USED -> "Последний использованный" }
        }) { v -> viewModel.update { s -> s.copy(connectToMode = v) } }

        SettingsSwitchRow(stringResource(R.string.settings_forbid_duplicates), null, settings.forbidDuplicates) {
            viewModel.update { s -> s.copy(forbidDuplicates = it) }
        }
        SettingsSwitchRow(stringResource(R.string.settings_collapse_subscriptions), null, settings.collapseSubscriptions) {
            viewModel.update { s -> s.copy(collapseSubscriptions = it) }
        }
        SettingsSwitchRow(stringResource(R.string.settings_ignore_filter), null, settings.ignoreFilter) {
            viewModel.update { s -> s.copy(ignoreFilter = it) }
        }

        SettingsSectionHeader("Отправка данных")
        SettingsSwitchRow(stringResource(R.string.settings_send_hwid), stringResource(R.string.settings_send_hwid_desc), settings.sendHwid) {
            viewModel.update { s -> s.copy(sendHwid = it) }
        }

        // The label shows the stored whole-second value, not the slider's float position.
        Text(stringResource(R.string.settings_subscription_timeout) + ": ${settings.subscriptionTimeoutSec}s", modifier = Modifier.padding(16.dp, 4.dp))
        // With valueRange 5..15 and steps = 9, the slider has 11 positions one second apart, so
        // every value passed to onValueChange is a whole number and toInt stores it unchanged. The
        // update runs on each change during a drag, not only when the drag ends.
        Slider(settings.subscriptionTimeoutSec.toFloat(), { viewModel.update { s -> s.copy(subscriptionTimeoutSec = it.toInt()) } }, valueRange = 5f..15f, steps = 9, modifier = Modifier.padding(horizontal = 16.dp))

        SettingsSectionHeader(stringResource(R.string.settings_sort_servers))
        // Each pair couples a sort mode with its label. The whole row and the radio button both
        // write the same mode, so tapping either the text or the button selects it. Which button
        // shows as selected comes only from equality with settings.sortServers.
        listOf(ServerSortMode.NONE to "Без сортировки", ServerSortMode.PING to "Сортировать по пингу", ServerSortMode.ALPHABETICAL to "Сортировать по алфавиту").forEach { (mode, label) ->
            Row(
                Modifier.fillMaxWidth().clickable { viewModel.update { it.copy(sortServers = mode) } }.padding(16.dp, 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(settings.sortServers == mode, { viewModel.update { it.copy(sortServers = mode) } })
                Text(label, Modifier.padding(start = 8.dp))
            }
        }

        SettingsSectionHeader("Стратегия «Авто — самый быстрый»")
        SettingsDropdownRow("Observatory Type", ObservatoryType.entries, settings.observatoryType, {
            // The labels are the lowerCamelCase spellings of the enum constants. As with the
            // connect-to list, the when must name every ObservatoryType constant.
            when (it) { ObservatoryType.LEAST_LOAD -> "leastLoad"; ObservatoryType.RANDOM -> "random"; ObservatoryType.ROUND_ROBIN -> "roundRobin"; ObservatoryType.LEAST_PING -> "leastPing" }
        }) { v -> viewModel.update { s -> s.copy(observatoryType = v) } }

        SettingsSectionHeader("Параметры подписки по умолчанию")
        SettingsSwitchRow("Скрывать настройки серверов", null, settings.subscriptionHideServerSettings) {
            viewModel.update { s -> s.copy(subscriptionHideServerSettings = it) }
        }
        SettingsSwitchRow(
            "Зашифрованная подписка",
            "Пока не расшифровывает — только не даёт молча принять шифротекст за обычный список серверов",
            settings.subscriptionEncrypted,
        ) { viewModel.update { s -> s.copy(subscriptionEncrypted = it) } }
        SettingsSwitchRow("Разрешить небезопасные соединения", null, settings.subscriptionAllowInsecure) {
            viewModel.update { s -> s.copy(subscriptionAllowInsecure = it) }
        }
        SettingsSwitchRow("Передавать HWID в Cookie", null, settings.sendHwidInCookie) {
            viewModel.update { s -> s.copy(sendHwidInCookie = it) }
        }
    }
}

@Composable
private fun SubscriptionSourcesSection(serversViewModel: ServersViewModel) {
    // The rows come from ServersViewModel, not from settings, so refresh and delete act on the
    // servers side and the list changes when that flow emits.
    val rows by serversViewModel.subscriptionSourceRows.collectAsState()
    // Holds the URL of the row whose delete is awaiting confirmation; null means no dialog is
    // shown. remember keeps it across recompositions only while this composable stays in
    // composition.
    var pendingDelete by remember { mutableStateOf<String?>(null) }

    // With no sources, neither the header nor any row is shown, but the dialog check below still
    // runs.
    if (rows.isNotEmpty()) {
        SettingsSectionHeader(stringResource(R.string.settings_subscription_sources))
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp, 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // weight(1f) gives the text column all width left after the two buttons, so a long
                // URL, cut to one line, cannot push the buttons off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(row.url, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                    Text(
                        stringResource(R.string.settings_subscription_source_count, row.serverCount),
                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Refresh runs at once without confirmation and identifies the source only by its
                // URL.
                TextButton({ serversViewModel.refreshSubscriptionSource(row.url) }) { Text(stringResource(R.string.settings_subscription_refresh)) }
                // Delete only records the URL; nothing is removed until the dialog is confirmed.
                TextButton({ pendingDelete = row.url }) { Text(stringResource(R.string.action_delete), color = MaterialTheme.colorScheme.error) }
            }
        }
    }

    // The let binds the URL recorded when delete was tapped, so confirming removes that source
    // even if the rows change while the dialog is open. Confirm removes it and then clears
    // pendingDelete to close the dialog. Dismissing or cancelling only clears it.
    pendingDelete?.let { url ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text(stringResource(R.string.settings_subscription_source_delete_title)) },
            text = { Text(stringResource(R.string.settings_subscription_source_delete_desc)) },
            confirmButton = { TextButton({ serversViewModel.removeSubscriptionSource(url); pendingDelete = null }) { Text(stringResource(R.string.action_delete), color = MaterialTheme.colorScheme.error) } },
            dismissButton = { TextButton({ pendingDelete = null }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
}
