/*
 * Returns the composable content for the statistics destination. StatisticsScreen receives no view
 * model here, only a back callback that pops navController's top entry.
 */
package com.quadefen.android.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quadefen.android.ui.settings.screens.StatisticsScreen

internal fun StatisticsRoute(
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    StatisticsScreen(
        onBack = { navController.popBackStack() },
    )
}
