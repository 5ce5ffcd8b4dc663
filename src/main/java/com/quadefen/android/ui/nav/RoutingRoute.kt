/*
 * Composes the routing settings screen as a navigation destination, with one forward link and a
 * back action. Both screens receive the same view model instance that the constructor holds.
 */
package com.quadefen.android.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.screens.RoutingScreen

internal class RoutingRoute(
    private val settingsViewModel: SettingsViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        RoutingScreen(
            viewModel = settingsViewModel,
            onOpenProfile = { navController.navigate("settings/routing_profile") },
            onBack = { navController.popBackStack() },
        )
    }
}
