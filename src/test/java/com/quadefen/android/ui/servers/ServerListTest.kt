/*
 * Exercises the server list against two local ports, one listening and one already closed, so
 * their pings differ: the open one gets a latency and the closed one null. With ping sorting on
 * and ping-on-open off, the list starts in stored order and reorders only after a manual ping; the
 * test then checks that auto-select picks the reachable server, that tapping a row selects it and
 * returns to the connection screen, and that Remove deletes the first row.
 */
package com.quadefen.android.ui.servers

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.quadefen.android.AppTestBase
import com.quadefen.android.data.model.ServerSortMode
import com.quadefen.android.data.parser.ConfigUriParser
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ServerListTest : AppTestBase() {
    private fun selected() = runBlocking { app.serverRepository.selectedServerIdFlow.first() }

    @Test
    fun pingsSortsSelectsAndRemoves() {
        // Binds to loopback so this port accepts connections for the whole test.
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { listening ->
            val closedPort = ServerSocket(0).use { it.localPort }
            val (closed, open) = listOf(link("closed", closedPort), link("open", listening.localPort)).map { ConfigUriParser.parse(it).getOrThrow() }
            runBlocking {
                // With pingOnOpen off the list stays unpinged until the test asks, so the first
                // order is the stored one.
                app.settingsRepository.update { it.copy(sortServers = ServerSortMode.PING, pingOnOpen = false) }
                app.serverRepository.replaceAll(listOf(closed, open))
            }
            val activity = launchPastOnboarding().get()
            tap("Servers")
            val state = ViewModelProvider(activity)[ServersViewModel::class.java].uiState
            assertEquals(listOf("closed", "open"), state.value.servers.map { it.remark })

            compose.onNodeWithContentDescription("Test ping").performClick()
            await { state.value.pings.size == 2 && !state.value.testingPings }
            assertNotNull(state.value.pings[open.id])
            // The closed server has a key whose value is null: it was tested and failed, as
            // opposed to never tested.
            assertTrue(closed.id in state.value.pings && state.value.pings[closed.id] == null)
            // PING sort puts the measured server before the failed one.
            assertEquals(listOf("open", "closed"), state.value.servers.map { it.remark })
            settle()
            // Only a server that answered shows its latency in the row; the closed one shows just
            // protocol and address.
            compose.onNodeWithText("VLESS · 127.0.0.1:${listening.localPort} · ${state.value.pings[open.id]} ms").assertExists()
            compose.onNodeWithText("VLESS · 127.0.0.1:$closedPort").assertExists()

            tap("Fastest server (auto)")
            await { selected() == open.id }

            tap("closed")
            await { selected() == closed.id }
            // Selecting returns to the connection screen, which names the chosen server.
            compose.onNodeWithText("Premium").assertExists()
            compose.onNodeWithText("closed").assertExists()

            tap("Servers")
            // The first Remove belongs to "open", which sorts first, leaving only "closed".
            compose.onAllNodesWithContentDescription("Remove").onFirst().performClick()
            await { remarks() == listOf("closed") }
        }
    }
}
