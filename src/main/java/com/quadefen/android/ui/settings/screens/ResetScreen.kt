/*
 * Shows a reset page with two levels of reset, each behind its own confirmation dialog. Tapping an
 * entry only sets a local flag, and the dialog composed for that flag does the reset on confirm
 * and clears the flag on confirm, cancel or dismiss. The settings-only path calls the view model
 * and then resets the language. The full path works directly on the application's repositories
 * inside a coroutine and ends the process once every step has run.
 */
package com.quadefen.android.ui.settings.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quadefen.android.R
import com.quadefen.android.VaylorApp
import com.quadefen.android.ui.common.ScreenScaffold
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.components.SettingsNavRow
import com.quadefen.android.util.LocalePrefs
import com.quadefen.android.vpn.AppLogger
import kotlinx.coroutines.launch

@Composable
fun ResetScreen(
    viewModel: SettingsViewModel,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Each flag decides whether its dialog is composed at all; remember keeps it across
    // recompositions but not across process death.
    var confirmFullReset by remember { mutableStateOf(false) }
    var confirmSettingsReset by remember { mutableStateOf(false) }
    // This scope is tied to this composition, and the full reset runs in it so its repository
    // calls happen one after the other.
    val scope = rememberCoroutineScope()

    ScreenScaffold(title = stringResource(R.string.settings_reset), onBack = onBack) {
        SettingsNavRow(
            title = stringResource(R.string.settings_reset_settings),
            subtitle = stringResource(R.string.settings_reset_settings_desc),
            onClick = { confirmSettingsReset = true },
        )
        Text(
            stringResource(R.string.settings_reset_full_desc),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The full reset is a plain text button rather than a nav row, and tapping it only opens
        // the confirmation.
        TextButton(
            onClick = { confirmFullReset = true },
            modifier = Modifier.padding(16.dp),
        ) {
            Text(stringResource(R.string.settings_reset_full))
        }
    }

    // This path calls only resetSettingsOnly and applyLocale, none of the server, usage or log
    // calls made by the full reset.
    if (confirmSettingsReset) {
        AlertDialog(
            onDismissRequest = { confirmSettingsReset = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.resetSettingsOnly()
                    confirmSettingsReset = false
                    // The language goes back to Auto as on the Language page, so the texts follow at once.
                    applyLocale(context, "auto")
                }) { Text(stringResource(R.string.action_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmSettingsReset = false }) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text(stringResource(R.string.settings_reset_settings)) },
            text = { Text(stringResource(R.string.settings_reset_settings_desc)) },
        )
    }

    // The confirm handler clears the flag before launching the wipe, so the dialog leaves the
    // screen while the coroutine runs.
    if (confirmFullReset) {
        AlertDialog(
            onDismissRequest = { confirmFullReset = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmFullReset = false
                    scope.launch {
                        // The repositories are reached through the application object, not through
                        // the view model used by the settings-only path.
                        val app = context.applicationContext as VaylorApp
                        app.settingsRepository.resetToDefaults()
                        // Replacing the server list with an empty list leaves no stored servers.
                        app.serverRepository.replaceAll(emptyList())
                        app.usageRepository.reset()
                        AppLogger.clear()
                        // The language goes back to auto here too, with now = true, before the
                        // process is ended below.
                        LocalePrefs.set(context, "auto", now = true)
                        // Wipe is complete; end the process so the app starts clean next time
                        android.os.Process.killProcess(android.os.Process.myPid())
                    }
                }) { Text(stringResource(R.string.action_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmFullReset = false }) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text(stringResource(R.string.settings_reset_full)) },
            text = { Text(stringResource(R.string.settings_reset_full_confirm)) },
        )
    }
}
