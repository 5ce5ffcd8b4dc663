/*
 * Hosts the reset screen with the settings view model supplied at construction, so the screen acts
 * on that instance; back pops the controller's stack.
 */
package com.quadefen.android.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.screens.ResetScreen

internal class ResetRoute(
    private val settingsViewModel: SettingsViewModel,
    private val navController: NavHostController,
) {
    /**
     * Each call passes the same view model reference held by the route.
     */
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) =
        ResetScreen(
            viewModel = settingsViewModel,
            onBack = { navController.popBackStack() },
        )

}
