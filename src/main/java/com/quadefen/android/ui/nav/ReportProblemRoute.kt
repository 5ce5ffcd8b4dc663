/*
 * Hosts the report-problem screen and holds no state of its own; back pops the current destination
 * from the NavHostController given at construction.
 */
package com.quadefen.android.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quadefen.android.ui.settings.screens.ReportProblemScreen

internal class ReportProblemRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) =
        ReportProblemScreen(
            onBack = { navController.popBackStack() },
        )

}
