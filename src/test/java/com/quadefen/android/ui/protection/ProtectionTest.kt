/*
 * Checks that choices made on the Protection screens are stored in settings and then reach the
 * tunnel on the next connect. The test installs an app and a server, marks VPN consent as granted,
 * flips the kill switch and ad blocking, picks the banks bypass list plus custom domains, and sets
 * per-app mode; it then connects and inspects both the routing config LibXray is running and the
 * settings the tunnel service kept when it connected.
 */
package com.quadefen.android.ui.protection

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.quadefen.android.AppTestBase
import com.quadefen.android.data.model.PerAppProxyMode
import com.quadefen.android.data.model.ProtocolType
import com.quadefen.android.data.model.ServerConfig
import com.quadefen.android.vpn.ConnectionStatus
import com.quadefen.android.vpn.TunnelVpnService
import com.quadefen.android.vpn.VpnConnectionState
import com.quadefen.android.data.model.AppSettings
import com.quadefen.android.vpn.xray.AdBlockDomains
import com.quadefen.android.vpn.xray.DirectBypassDomains
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import libXray.LibXray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class ProtectionTest : AppTestBase() {
    /**
     * Reads the current stored settings once.
     */
    private fun settings() = runBlocking { app.settingsRepository.settingsFlow.first() }

    @Test
    fun togglesStoreAndReachTheNextTunnel() {
        val pkg = "org.example.notes"
        // Registers an installed app so the split-tunneling list has a row named Notes to pick.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "Notes" }
        })
        runBlocking { app.serverRepository.addServer(ServerConfig(remark = "Alpha", protocol = ProtocolType.VLESS, address = "127.0.0.1", port = 4430, userId = "11111111-2222-3333-4444-555555555555")) }
        // A null prepare result means VPN permission is already granted, so Connect starts the
        // service without a consent dialog.
        ShadowVpnService.setPrepareResult(null)
        val activity = launchPastOnboarding().get()
        fun back() = activity.onBackPressedDispatcher.onBackPressed().also { settle() }

        tap("Protection")
        compose.onAllNodes(isToggleable())[0].performClick() // kill switch
        compose.onAllNodes(isToggleable())[1].performClick() // ad blocking
        await { settings().killSwitchEnabled && settings().adBlockingEnabled }

        tap("Direct access")
        tap("Banks")
        // The input holds a blank entry and a repeat; the stored set keeps only the two distinct
        // names, so blanks are dropped and duplicates collapse.
        typeKeys(compose.onNode(hasSetTextAction()), "bars-one.example, , bars-one.example,bars-two.example")
        await {
            settings().directBypassBankDomains == DirectBypassDomains.BANKS.toSet() &&
                settings().directBypassCustomDomains == setOf("bars-one.example", "bars-two.example")
        }
        compose.onNodeWithText("Selected: 2").assertExists()
        back()

        compose.onNodeWithText("Split tunneling").performScrollTo()
        tap("Split tunneling")
        // Picks the mode option the later await expects stored as SELECTED_ONLY.
        tap("Выбранные")
        // The app's checkbox is the one level with its label.
        val row = compose.onNodeWithText("Notes").fetchSemanticsNode().boundsInRoot.center.y
        compose.onNode(isToggleable() and SemanticsMatcher("beside Notes") { it.boundsInRoot.center.y == row }).performClick()
        await { settings().perAppProxyMode == PerAppProxyMode.SELECTED_ONLY && settings().perAppProxySelectedPackages == setOf(pkg) }
        back()

        tap("Connection")
        tap("Connect")
        // Runs pending started services on every poll before reading the status, so the wait
        // covers the tunnel service coming up.
        await { runStartedServices(); VpnConnectionState.status.value == ConnectionStatus.CONNECTED }
        assertTrue(VpnConnectionState.connectedKillSwitchEnabled.value)
        // Reads the rules from the config the engine is running, not a rebuilt one, so the stored
        // choices are shown to have reached the tunnel.
        val rules = LibXray.runningConfig!!["routing"]!!.jsonObject["rules"]!!.jsonArray.map { it.jsonObject }
        // Collects domains from each rule aimed at the given outbound tag that has a domain list;
        // rules without a domain key are skipped.
        fun domains(tag: String) = rules.filter { it["outboundTag"]!!.jsonPrimitive.content == tag && "domain" in it }
            .flatMap { r -> r["domain"]!!.jsonArray.map { it.jsonPrimitive.content } }
        assertTrue(domains("block").containsAll(AdBlockDomains.DOMAINS))
        // The bank list and both custom domains must all route direct.
        assertTrue(domains("direct").containsAll(DirectBypassDomains.BANKS + listOf("bars-one.example", "bars-two.example")))
        // establishTun reads the per-app choice from the settings the tunnel connected with.
        val connected = TunnelVpnService::class.java.getDeclaredField("connectedSettings")
            .apply { isAccessible = true }.get(tunnel!!.get()) as AppSettings
        assertEquals(PerAppProxyMode.SELECTED_ONLY to setOf(pkg), connected.perAppProxyMode to connected.perAppProxySelectedPackages)
    }
}
