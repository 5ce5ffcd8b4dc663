/*
 * Hosts ServersScreen as a navigation destination and wires its two actions. One opens the QR
 * scanner route. The other selects a server in ServersViewModel, passes its id to the
 * constructor's onConnect callback, then switches to the connection tab. The scope and back-stack
 * entry are not read.
 */
package com.quadefen.android.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quadefen.android.ui.servers.ServersScreen
import com.quadefen.android.ui.servers.ServersViewModel

class ServersDestination(
    private val serversViewModel: ServersViewModel,
    private val navController: NavHostController,
    private val onConnect: (serverId: String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val onScanner = remember(navController) { { navController.navigate(Routes.QR_SCANNER) } }
        // Keyed on the view model, onConnect and navController, so a changed callback produces a
        // fresh lambda instead of a stale capture.
        val onServerSelected =
            remember(serversViewModel, onConnect, navController) {
                { serverId: String ->
                    serversViewModel.selectServer(serverId)
                    onConnect(serverId)
                    // Switch to the connection tab, saving and restoring tab state.
                    navController.navigate(Routes.CONNECTION) {
                        popUpTo(Routes.CONNECTION) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                }
            }
        ServersScreen(
            viewModel = serversViewModel,
            onScanner = onScanner,
            onServerSelected = onServerSelected,
        )
    }
}
