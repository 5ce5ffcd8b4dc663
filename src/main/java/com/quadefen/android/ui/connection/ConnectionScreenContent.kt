/*
 * Renders a ConnectionScreenColumn with the given state, dial size and callbacks, and derives its
 * scrolling and intrinsic-measurement switches from a single fits flag.
 */
package com.quadefen.android.ui.connection

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

internal class ConnectionScreenContent(
    private val fits: Boolean,
    private val state: ConnectionUiState,
    private val dialDiameter: Dp,
    private val onToggleConnection: () -> Unit,
    private val onOpenServers: () -> Unit,
    private val onOpenPremium: () -> Unit,
    private val onSwitchToServer: (String) -> Unit,
) {
    /**
     * Both switches are the negation of fits: fits = false turns on vertical scrolling and
     * intrinsic measurement, and fits = true leaves both off.
     */
    @Composable
    operator fun invoke() =
        ConnectionScreenColumn(
            vScroll = !fits,
            measureIntrinsics = !fits,
            state = state,
            dialDiameter = dialDiameter,
            onToggleConnection = onToggleConnection,
            onOpenServers = onOpenServers,
            onOpenPremium = onOpenPremium,
            onSwitchToServer = onSwitchToServer,
        )
}
