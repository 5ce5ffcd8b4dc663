/*
 * Returns the composable content for the ping settings destination. PingSettingsScreen works on
 * the supplied settingsViewModel, and its back action pops the top entry off navController's back
 * stack.
 */
package com.quadefen.android.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.screens.PingSettingsScreen

internal fun PingSettingsRoute(
    settingsViewModel: SettingsViewModel,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    PingSettingsScreen(
        viewModel = settingsViewModel,
        onBack = { navController.popBackStack() },
    )
}
