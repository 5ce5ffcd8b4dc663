/*
 * Hosts the third-party libraries screen as a back-only destination: its one callback pops the top
 * entry, revealing whatever destination was pushed before it.
 */
package com.quadefen.android.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quadefen.android.ui.settings.screens.ThirdPartyLibrariesScreen

internal class ThirdPartyLibrariesRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) =
        ThirdPartyLibrariesScreen(
            onBack = { navController.popBackStack() },
        )

}
