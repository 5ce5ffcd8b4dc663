/*
 * Binds the About screen to navigation: its library link pushes a new destination and its back
 * action pops the current one.
 */
package com.quadefen.android.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quadefen.android.ui.settings.screens.AboutScreen

internal class AboutRoute(
    private val navController: NavHostController,
) {
    /**
     * The link's route string must match a destination registered in the graph, or navigate throws
     * IllegalArgumentException.
     */
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) =
        AboutScreen(
            onOpenThirdParty = {
                navController.navigate("settings/third_party_libraries")
            },
            onBack = { navController.popBackStack() },
        )

}
