/*
 * Composes the routing profile settings screen as a navigation destination, using the view model
 * and nav controller given to the constructor. The route holds no other state, so each composition
 * simply rebuilds the screen from those two.
 */
package com.quadefen.android.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.screens.RoutingProfileScreen

internal class RoutingProfileRoute(
    private val settingsViewModel: SettingsViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        RoutingProfileScreen(
            viewModel = settingsViewModel,
            onBack = { navController.popBackStack() },
        )
    }
}
