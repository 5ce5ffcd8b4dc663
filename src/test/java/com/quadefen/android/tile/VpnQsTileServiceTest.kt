/*
 * Checks that the Quick Settings tile starts and stops the tunnel with one saved server, and that
 * its state and subtitle follow the connection.
 */
package com.quadefen.android.tile

import android.service.quicksettings.Tile
import com.quadefen.android.AppTestBase
import com.quadefen.android.data.model.ProtocolType
import com.quadefen.android.data.model.ServerConfig
import com.quadefen.android.vpn.ConnectionStatus
import com.quadefen.android.vpn.VpnConnectionState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class VpnQsTileServiceTest : AppTestBase() {
    @Test
    fun tileTogglesTheTunnelAndShowsItsState() {
        val server = ServerConfig(remark = "Alpha", protocol = ProtocolType.VLESS, address = "127.0.0.1", port = 4430, userId = "0b0c3a5e-8a4e-4c39-9a4b-3f1b1b1b1b1b")
        runBlocking { app.serverRepository.addServer(server) }
        // The tile service is created directly rather than bound by the system.
        val tile = Robolectric.buildService(VpnQsTileService::class.java).create().get()
        // The system binds the tile while the shade is open; each bind redraws it.
        fun shown(): Pair<Int, String> = tile.onStartListening().let { tile.qsTile.state to tile.qsTile.subtitle.toString() }
        assertEquals(Tile.STATE_INACTIVE to "Disconnected", shown())

        tile.onClick()
        // The tile's tap only starts TunnelVpnService by intent, so each poll hands those intents
        // to the service until the status turns CONNECTED.
        await { runStartedServices(); VpnConnectionState.status.value == ConnectionStatus.CONNECTED }
        // The connection targets the only saved server.
        assertEquals(server.id, VpnConnectionState.activeServerId.value)
        assertEquals(Tile.STATE_ACTIVE to "Connected", shown())

        tile.onClick()
        // A second tap disconnects, again through a started-service intent.
        await { runStartedServices(); VpnConnectionState.status.value == ConnectionStatus.DISCONNECTED }
        assertEquals(Tile.STATE_INACTIVE to "Disconnected", shown())
    }
}
