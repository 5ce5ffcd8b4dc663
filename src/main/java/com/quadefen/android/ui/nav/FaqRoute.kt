/*
 * Hosts the FAQ screen as a destination whose only wired action, back, pops the top entry off the
 * controller's stack.
 */
package com.quadefen.android.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quadefen.android.ui.settings.screens.FaqScreen

internal class FaqRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) =
        FaqScreen(
            onBack = { navController.popBackStack() },
        )

}
