/*
 * Renders ConnectionScreenColumn inside a Box whose semantics are cleared and left empty, so
 * accessibility services see no nodes from this content, while the column still gets its state and
 * callbacks.
 */
package com.quadefen.android.ui.connection

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp

internal class ConnectionScreenMeasureContent(
    private val state: ConnectionUiState,
    private val dialDiameter: Dp,
    private val onToggleConnection: () -> Unit,
    private val onOpenServers: () -> Unit,
    private val onOpenPremium: () -> Unit,
    private val onSwitchToServer: (String) -> Unit,
) {
    @Composable
    operator fun invoke() =
        Box(
            modifier = Modifier.clearAndSetSemantics {},
            contentAlignment = Alignment.TopStart,
        ) {
            // Unlike ConnectionScreenContent, the switches are fixed here: scrolling is always on
            // and intrinsic measurement always off, whether or not the content fits.
            ConnectionScreenColumn(
                vScroll = true,
                measureIntrinsics = false,
                state = state,
                dialDiameter = dialDiameter,
                onToggleConnection = onToggleConnection,
                onOpenServers = onOpenServers,
                onOpenPremium = onOpenPremium,
                onSwitchToServer = onSwitchToServer,
            )
        }
}
