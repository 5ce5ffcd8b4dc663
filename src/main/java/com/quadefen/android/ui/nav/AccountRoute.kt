/*
 * Shows the account screen and hands each key it adds to the servers view model, which imports it
 * as a personal subscription.
 */
package com.quadefen.android.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quadefen.android.ui.account.AccountScreen
import com.quadefen.android.ui.account.AccountViewModel
import com.quadefen.android.ui.servers.ServersViewModel

internal class AccountRoute(
    private val accountViewModel: AccountViewModel,
    private val navController: NavHostController,
    private val serversViewModel: ServersViewModel,
) {
    /**
     * As a member extension, this can be called only with both the route and an
     * AnimatedContentScope as receivers.
     */
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) =
        AccountScreen(
            viewModel = accountViewModel,
            onBack = { navController.popBackStack() },
            onAddProfile = { key -> serversViewModel.importPersonalSubscription(key) },
        )

}
