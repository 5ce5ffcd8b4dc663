/*
 * Returns the composable content for the logs destination, showing LogsScreen with the caller's
 * settingsViewModel. Opening the log viewer pushes "settings/logs/viewer" above this entry, so
 * going back from the viewer returns here. Back from this screen pops the top entry.
 */
package com.quadefen.android.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.screens.LogsScreen

internal fun LogsRoute(
    settingsViewModel: SettingsViewModel,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    LogsScreen(
        viewModel = settingsViewModel,
        onOpenLogViewer = { navController.navigate("settings/logs/viewer") },
        onBack = { navController.popBackStack() },
    )
}
