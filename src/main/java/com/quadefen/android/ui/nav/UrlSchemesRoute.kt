/*
 * Hosts the URL schemes screen; like the other back-only routes here, it holds just the
 * NavHostController and wires back to a pop of its stack.
 */
package com.quadefen.android.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quadefen.android.ui.settings.screens.UrlSchemesScreen

internal class UrlSchemesRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) =
        UrlSchemesScreen(
            onBack = { navController.popBackStack() },
        )

}
