/*
 * Composes the onboarding screen as a navigation destination and, once it reports completion,
 * moves on to the "connection" destination. Unlike the settings routes, it needs only the nav
 * controller.
 */
package com.quadefen.android.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quadefen.android.ui.onboarding.OnboardingScreen

internal class OnboardingRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        OnboardingScreen(
            onComplete = {
                navController.navigate("connection") {
                    // Removing "onboarding" and everything above it means Back from "connection"
                    // cannot reach onboarding again.
                    popUpTo("onboarding") { inclusive = true }
                }
            },
        )
    }
}
