/*
 * Backs a Quick Settings tile that toggles the VPN tunnel. When the tile starts listening, it
 * copies the shared VpnConnectionState status into the tile's state and subtitle. A click reads
 * the same status and sends TunnelVpnService either a disconnect intent or a connect intent for
 * the resolved server id, then redraws the tile. Clicks run on a coroutine scope that onDestroy
 * cancels.
 */
package com.quadefen.android.tile

import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import androidx.core.content.ContextCompat
import com.quadefen.android.R
import com.quadefen.android.data.repository.ServerRepository
import com.quadefen.android.vpn.ConnectionStatus
import com.quadefen.android.vpn.TunnelVpnService
import com.quadefen.android.vpn.VpnConnectionState
import com.quadefen.android.vpn.isLiveSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class VpnQsTileService : TileService() {

    private var scope: CoroutineScope? = null

    override fun onStartListening() {
        super.onStartListening()
        refresh()
    }

    override fun onClick() {
        super.onClick()
        // Dispatchers.Default keeps the repository lookup off the main thread, and SupervisorJob
        // stops one failed child from cancelling the scope.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        scope?.launch {
            val status = VpnConnectionState.status.value
            if (status.isLiveSession()) {
                startService(TunnelVpnService.disconnectIntent(this@VpnQsTileService))
                refresh()
            } else {
                val repo = ServerRepository(applicationContext)
                val target = repo.resolveConnectTargetId()
                // If no target id resolves, no service is started and the tile is just redrawn.
                if (target != null) {
                    ContextCompat.startForegroundService(
                        this@VpnQsTileService,
                        TunnelVpnService.connectIntent(this@VpnQsTileService, target),
                    )
                }
                refresh()
            }
        }
    }

    private fun refresh() {
        // qsTile can be null while the tile is not bound, so nothing is drawn then.
        val tile = qsTile ?: return
        val status = VpnConnectionState.status.value
        tile.state = if (status.isLiveSession()) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = getString(R.string.app_name)
        // Tile.subtitle exists only from API 29 (Q), so older devices show just the label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = getString(
                when (status) {
                    // Any status not listed here falls back to the disconnected text.
                    ConnectionStatus.CONNECTED -> R.string.connection_connected
                    ConnectionStatus.RECONNECTING -> R.string.main_reconnecting
                    ConnectionStatus.SERVER_UNREACHABLE -> R.string.connection_server_unreachable
                    else -> R.string.connection_disconnected
                },
            )
        }
        // Changes to the tile's fields are not shown until updateTile is called.
        tile.updateTile()
    }

    override fun onDestroy() {
        // Cancels any click work still running on the scope.
        scope?.cancel()
        super.onDestroy()
    }
}
