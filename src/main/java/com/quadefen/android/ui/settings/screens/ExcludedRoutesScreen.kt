package com.quadefen.android.ui.settings.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import com.quadefen.android.R
import com.quadefen.android.ui.common.ScreenScaffold
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.components.SettingsTextFieldRow

/**
 * Edits excludedRoutes, one CIDR per line, in the order given; blank lines are dropped. The
 * routes take effect on the next connect (establishTun, XrayConfigBuilder).
 */
@Composable
fun ExcludedRoutesScreen(viewModel: SettingsViewModel, onBack: () -> Unit) {
    val settings by viewModel.settings.collectAsState()
    ScreenScaffold(stringResource(R.string.settings_excluded_routes), onBack) {
        SettingsTextFieldRow("CIDR", settings.excludedRoutes.joinToString("\n")) { v ->
            viewModel.update { it.copy(excludedRoutes = v.lines().map { r -> r.trim() }.filter { r -> r.isNotEmpty() }) }
        }
    }
}
