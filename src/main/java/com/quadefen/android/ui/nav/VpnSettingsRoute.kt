/*
 * Returns the composable content for the VPN settings destination, showing VpnSettingsScreen with
 * the caller's settingsViewModel. Opening excluded routes pushes "settings/excluded_routes" above
 * this entry, so going back from there returns here. Back from this screen pops the top entry.
 */
package com.quadefen.android.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.screens.VpnSettingsScreen

internal fun VpnSettingsRoute(
    settingsViewModel: SettingsViewModel,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    VpnSettingsScreen(
        viewModel = settingsViewModel,
        onOpenExcludedRoutes = {
            navController.navigate("settings/excluded_routes")
        },
        onBack = { navController.popBackStack() },
    )
}
