/*
 * Returns the composable content for the subscriptions destination. SubscriptionsScreen gets both
 * settingsViewModel and serversViewModel, so it can work with settings state and server-list state
 * at the same time. Its back action pops the top entry off navController's back stack.
 */
package com.quadefen.android.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quadefen.android.ui.servers.ServersViewModel
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.screens.SubscriptionsScreen

internal fun SubscriptionsRoute(
    settingsViewModel: SettingsViewModel,
    serversViewModel: ServersViewModel,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    SubscriptionsScreen(
        viewModel = settingsViewModel,
        serversViewModel = serversViewModel,
        onBack = { navController.popBackStack() },
    )
}
