/*
 * Returns the composable content for the excluded-routes destination, showing ExcludedRoutesScreen
 * with the settingsViewModel the caller supplies. Its back action pops the top entry off
 * navController's back stack.
 */
package com.quadefen.android.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.screens.ExcludedRoutesScreen

internal fun ExcludedRoutesRoute(
    settingsViewModel: SettingsViewModel,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ExcludedRoutesScreen(
        viewModel = settingsViewModel,
        onBack = { navController.popBackStack() },
    )
}
