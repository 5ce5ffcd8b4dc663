/*
 * Places one VPN widget through the shadow AppWidgetManager and checks that clicking its power
 * icon connects the stored server and disconnects again, with the status label following
 * VpnConnectionState.
 */
package com.quadefen.android.widget

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import com.quadefen.android.AppTestBase
import com.quadefen.android.R
import com.quadefen.android.data.model.ProtocolType
import com.quadefen.android.data.model.ServerConfig
import com.quadefen.android.vpn.ConnectionStatus
import com.quadefen.android.vpn.VpnConnectionState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VpnWidgetProviderTest : AppTestBase() {
    @Test
    fun widgetTogglesTheTunnelAndShowsItsStatus() {
        val server = ServerConfig(remark = "Alpha", protocol = ProtocolType.VLESS, address = "127.0.0.1", port = 4430, userId = "0b0c3a5e-8a4e-4c39-9a4b-3f1b1b1b1b1b")
        runBlocking { app.serverRepository.addServer(server) }
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(VpnWidgetProvider::class.java, R.layout.widget_vpn)
        // The service redraws the widgets through its own AppWidgetManager under Robolectric.
        fun shown() = VpnWidgetProvider.updateAll(app).let { widgets.getViewFor(id).findViewById<TextView>(R.id.widget_status).text.toString() }
        fun toggle(until: ConnectionStatus) {
            widgets.getViewFor(id).findViewById<View>(R.id.widget_power_icon).performClick()
            // After each click, started services run until the status matches the wanted one.
            await { runStartedServices(); VpnConnectionState.status.value == until }
        }
        assertEquals("Disconnected", shown())
        toggle(ConnectionStatus.CONNECTED)
        // The widget connected with the only stored server.
        assertEquals(server.id, VpnConnectionState.activeServerId.value)
        assertEquals("Connected", shown())
        toggle(ConnectionStatus.DISCONNECTED)
        assertEquals("Disconnected", shown())
    }
}
