/*
 * Shows DirectBypassScreen as a navigation destination, bound to the shared SettingsViewModel; the
 * scope and back-stack entry passed in are accepted but never read.
 */
package com.quadefen.android.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.screens.DirectBypassScreen

class DirectBypassDestination(
    private val settingsViewModel: SettingsViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on navController, so recomposition hands the screen the same back lambda; the
        // explicit () -> Unit type discards popBackStack's Boolean result.
        val onBack = remember<() -> Unit>(navController) { { navController.popBackStack() } }
        DirectBypassScreen(viewModel = settingsViewModel, onBack = onBack)
    }
}
