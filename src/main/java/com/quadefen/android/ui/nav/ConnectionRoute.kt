/*
 * Returns the composable content for the connection destination, routing ConnectionScreen's
 * callbacks to the caller's handlers and to navController. The connect action reads uiState when
 * it is clicked, so it always acts on the latest status rather than on the status from the last
 * composition.
 */
package com.quadefen.android.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quadefen.android.ui.connection.ConnectionScreen
import com.quadefen.android.ui.connection.ConnectionViewModel
import com.quadefen.android.vpn.isLiveSession

internal fun ConnectionRoute(
    connectionViewModel: ConnectionViewModel,
    onDisconnect: () -> Unit,
    onConnect: (String) -> Unit,
    navController: NavHostController,
    onSwitchToServer: (String) -> Unit,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ConnectionScreen(
        viewModel = connectionViewModel,
        onConnectDisconnect = {
            // Disconnect a live session, otherwise connect to the current target if there is one.
            val state = connectionViewModel.uiState.value
            if (state.status.isLiveSession()) {
                onDisconnect()
            } else {
                // A null connectTargetId makes the press do nothing, so onConnect only ever
                // receives a non-null id.
                state.connectTargetId?.let { onConnect(it) }
            }
        },
        onServerList = {
            navController.navigate("servers") {
                // Pops every entry above "connection", keeping that entry itself, and saves the
                // state of the popped entries.
                popUpTo("connection") { saveState = true }
                launchSingleTop = true
                // Together with launchSingleTop, this reuses a servers entry already on top and
                // brings back its saved state instead of building a fresh copy.
                restoreState = true
            }
        },
        onProfile = {
            navController.navigate("account")
        },
        onSwitchToServer = onSwitchToServer,
    )
}
