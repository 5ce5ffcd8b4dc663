/*
 * Drives TunnelVpnService under Robolectric with AppTestBase helpers: servers are stored in the
 * repository, the screen is tapped, and await polls, running started services, until
 * VpnConnectionState reaches the wanted status. Results are read from the shared
 * VpnConnectionState flows, the LibXray stub's runningConfig, the shadow notification manager, the
 * last tunnel the builder shadow established and the alarm manager. The cases cover the permission
 * grant with connect and disconnect, a failing engine start, a switch to a suggested server, and
 * an ads session ended by its time limit.
 */
package com.quadefen.android.vpn

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.net.ConnectivityManager
import android.net.RouteInfo
import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.quadefen.android.AppTestBase
import com.quadefen.android.data.model.AppSettings
import com.quadefen.android.data.model.ProtocolType
import com.quadefen.android.data.model.ServerConfig
import com.quadefen.android.stubs.ShadowVpnServiceBuilder
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import libXray.LibXray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService

class TunnelVpnServiceTest : AppTestBase() {
    /**
     * Both getters query again on every read, so each await condition sees current values.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val status get() = VpnConnectionState.status.value

    /**
     * Each server gets a random UUID as user id, so runningFor can tell which stored server the
     * core is running.
     */
    private fun store(remark: String) =
        ServerConfig(remark = remark, protocol = ProtocolType.VLESS, address = "127.0.0.1", port = 4430, userId = UUID.randomUUID().toString())
            .also { runBlocking { app.serverRepository.addServer(it) } }

    /** Taps [label] on the screen and runs the tunnel service until [done] holds. */
    private fun tapAndAwait(label: String, done: () -> Boolean) {
        tap(label)
        await { runStartedServices(); done() }
        settle()
    }

    /**
     * A server counts as running when its user id appears anywhere in the serialized running
     * config; the !! limits this to servers stored with a user id.
     */
    private fun runningFor(server: ServerConfig) = LibXray.runningConfig.toString().contains(server.userId!!)

    /** Launches the app on a device where the user allowed the VPN before. */
    private fun launchPermitted() = ShadowVpnService.setPrepareResult(null).also { launchPastOnboarding() }

    @Test
    fun connectsAndDisconnectsFromTheDial() {
        val server = store("Alpha")
        val activity = launchPastOnboarding().get()
        tap("Connect")
        // The first connect asks for the VPN permission; the user allows it.
        val ask = shadowOf(activity).nextStartedActivityForResult.intent
        // VpnService.prepare returns null once the VPN is allowed; the shadow is set to that
        // before the result is delivered, so the check that follows the grant sees the permission
        // as held.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null)
        await { runStartedServices(); status == ConnectionStatus.CONNECTED }
        settle()
        compose.onNodeWithText("Connected").assertExists()
        assertEquals(server.id, VpnConnectionState.activeServerId.value)
        assertTrue(runningFor(server))
        // The default excluded routes bypass the tunnel.
        val routes = ShadowVpnServiceBuilder.lastEstablished!!.routes()
        // Each default excluded route must become exactly one RTN_THROW route, which leaves
        // matching traffic outside the tunnel.
        assertEquals(AppSettings().excludedRoutes.size, routes.count { it.type == RouteInfo.RTN_THROW })
        // The network reported once the service registers its callback is the one it connected
        // on: no network-change reconnect is scheduled.
        val service = tunnel!!.get()
        shadowOf(service.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(7)) }
        // The private field is read by reflection, so renaming it in the service breaks this
        // check; a null job and an inactive job both pass.
        val reconnect = TunnelVpnService::class.java.getDeclaredField("networkChangeDebounceJob").apply { isAccessible = true }.get(service) as Job?
        assertTrue(reconnect?.isActive != true)
        val ongoing = notifications.single()
        // The connected notification must be ongoing, so it cannot be swiped away while the tunnel
        // runs, and its text is the Disconnect label.
        assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("Disconnect", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Waiting on status alone could pass before the notification is removed, so both must
        // hold.
        tapAndAwait("Disconnect") { status == ConnectionStatus.DISCONNECTED && notifications.isEmpty() }
        compose.onNodeWithText("Disconnected").assertExists()
        assertNull(LibXray.runningConfig)
    }

    @Test
    fun aFailingEngineStartEndsDisconnectedWithItsError() {
        // A CUSTOM server with malformed JSON makes XrayConfigBuilder throw
        // UnsupportedProtocolException, as XrayConfigBuilderTest also checks.
        val broken = ServerConfig(remark = "Broken", protocol = ProtocolType.CUSTOM, customConfigJson = "{not json")
        runBlocking { app.serverRepository.addServer(broken) }
        // The service is built and started directly from connectIntent, without the screen or the
        // permission flow.
        val service = Robolectric.buildService(TunnelVpnService::class.java, TunnelVpnService.connectIntent(app, broken.id))
            .create().startCommand(0, 0).get()
        // The failure path must end with the service stopping itself.
        await { shadowOf(service).isStoppedBySelf }
        assertEquals(ConnectionStatus.DISCONNECTED, status)
        // Only the prefix is checked, since the rest of the logged message depends on the
        // exception text.
        assertTrue(AppLogger.entries.value.last().message.startsWith("Connect failed: UnsupportedProtocolException"))
    }

    @Test
    fun switchesToTheSuggestedServer() {
        val alpha = store("Alpha")
        val beta = store("Beta")
        runBlocking {
            app.serverRepository.setSelected(alpha.id)
            // The switch verifies the new tunnel with a request to the ping URL: any answer will do.
            app.settingsRepository.update { it.copy(pingTestUrl = "$baseUrl/generate_204") }
        }
        launchPermitted()
        tapAndAwait("Connect") { status == ConnectionStatus.CONNECTED }
        assertTrue(runningFor(alpha))
        // What the service offers once reconnect cycles to the pinned server have failed.
        VpnConnectionState.setSuggestedFailoverServer(beta.id)
        // performScrollTo brings the offer into view before the click.
        compose.onNodeWithText("Switch to Beta").performScrollTo().performClick()
        await { runStartedServices(); status == ConnectionStatus.CONNECTED && VpnConnectionState.activeServerId.value == beta.id }
        assertTrue(runningFor(beta))
        // Once Beta is active the offer must be gone.
        compose.onNodeWithText("Switch to Beta").assertDoesNotExist()
        tapAndAwait("Disconnect") { status == ConnectionStatus.DISCONNECTED }
    }

    @Test
    fun anAdsSessionShowsTheGateAndEndsAtItsLimit() {
        store("Alpha")
        // A trial answer with ads_required makes connect go through the ad gate.
        serve("/account/free", """{"state":"trial","ads_required":true}""")
        runBlocking { app.accountRepository.setAccountKey("free") }
        launchPermitted()
        // Connect is tapped only after the cached status reports adsRequired, so the tap takes the
        // ads path.
        await { runBlocking { app.accountRepository.cachedStatusFlow.first() }?.adsRequired == true }
        // This wait ends when the gate opens, not at CONNECTED.
        tapAndAwait("Connect") { VpnConnectionState.adGateActive.value }
        compose.onNodeWithText("Advertisement").assertExists()
        compose.onNodeWithText("You will be connected when the countdown ends").assertExists()

        await { status == ConnectionStatus.CONNECTED }
        compose.onNodeWithText("Advertisement").assertDoesNotExist()
        compose.onNodeWithText("Unlimited").assertDoesNotExist()
        // A limited session shows a remaining-time label instead of Unlimited.
        compose.onNodeWithText(" left", substring = true).assertExists()
        // The session limit is an alarm two hours after connecting; it fires here at once.
        val alarm = shadowOf(tunnel!!.get().getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // 7_200_000 ms is two hours counted from connectedSince, which must already be set when
        // the alarm is read.
        assertEquals(VpnConnectionState.connectedSince.value!! + 7_200_000L, alarm.triggerAtMs)
        alarm.operation!!.send()
        await { runStartedServices(); status == ConnectionStatus.DISCONNECTED }
        settle()
        compose.onNodeWithText("Your free session has ended. Connect again to continue.").assertExists()
        // The ended-session message and this exact log line show the disconnect came from the
        // limit and that no reconnect follows.
        assertTrue(AppLogger.entries.value.any { it.message == "Ads phase: session limit reached, disconnecting (no auto-reconnect)" })
    }
}
