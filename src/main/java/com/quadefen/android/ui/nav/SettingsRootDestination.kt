/*
 * Shows SettingsRootScreen as a navigation destination and gives it the NavHostController itself
 * for its own navigation, plus a back action that pops the stack; the scope and entry are unused.
 */
package com.quadefen.android.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quadefen.android.ui.settings.screens.SettingsRootScreen

class SettingsRootDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val onBack = remember<() -> Unit>(navController) { { navController.popBackStack() } }
        SettingsRootScreen(navController = navController, onBack = onBack)
    }
}
