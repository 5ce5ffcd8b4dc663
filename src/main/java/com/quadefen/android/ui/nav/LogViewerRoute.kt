/*
 * Hosts the log viewer screen; its back action pops the controller's stack, which does nothing and
 * returns false when no entry can be popped.
 */
package com.quadefen.android.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quadefen.android.ui.settings.screens.LogViewerScreen

internal class LogViewerRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) =
        LogViewerScreen(
            onBack = { navController.popBackStack() },
        )

}
