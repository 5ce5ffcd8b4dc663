/*
 * Pins the values of the service's pure decision helpers: failover candidate choice under
 * cool-downs, the switch rate limit, reconnect backoff and status per cycle, the traffic, sleep,
 * network-priority and ads-deadline checks, and how callWithHardTimeout reports late and failing
 * calls. Nothing here needs Android, so plain JUnit runs it.
 */
package com.quadefen.android.vpn

import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class VpnPoliciesTest {
    @Test
    fun serverFailover() {
        val ids = listOf("a", "b", "c")
        // Candidates wrap around: after the last id, c, comes a.
        assertEquals("a", ServerFailoverPolicy.nextCandidate(ids, "c", emptyMap(), 0))
        // b cools down until 100: skipped at 99, free again at exactly 100.
        assertEquals("c", ServerFailoverPolicy.nextCandidate(ids, "a", mapOf("b" to 100L), 99))
        assertEquals("b", ServerFailoverPolicy.nextCandidate(ids, "a", mapOf("b" to 100L), 100))
        // With every other server cooling down there is no candidate.
        assertNull(ServerFailoverPolicy.nextCandidate(ids, "a", mapOf("b" to 100L, "c" to 100L), 99))
        // A current id missing from the list gives null rather than the first id, and a one-server
        // list has nothing to switch to.
        assertNull(ServerFailoverPolicy.nextCandidate(ids, "x", emptyMap(), 0))
        assertNull(ServerFailoverPolicy.nextCandidate(listOf("a"), "a", emptyMap(), 0))

        assertTrue(ServerFailoverPolicy.canSwitchNow(null, 0, 1000))
        // Last switch at 500 with a 1000 ms gap: 1499 is too early and 1500 exactly is allowed;
        // null, no earlier switch, is allowed at once.
        assertFalse(ServerFailoverPolicy.canSwitchNow(500, 1499, 1000))
        assertTrue(ServerFailoverPolicy.canSwitchNow(500, 1500, 1000))
    }

    @Test
    fun reconnectCycle() {
        // Cycle 0 waits 60 s, cycles 1 to 3 wait 15, 30 and 60 s, and cycle 4 stays at 60 s.
        assertEquals(listOf(60_000L, 15_000L, 30_000L, 60_000L, 60_000L), (0..4).map { ReconnectCyclePolicy.backoffMsForCycle(it) })
        assertEquals(ConnectionStatus.RECONNECTING, ReconnectCyclePolicy.statusForCycle(2, verified = false))
        // Unverified, cycle 2 still shows RECONNECTING and cycle 3 turns to SERVER_UNREACHABLE; a
        // verified cycle 5 reports CONNECTED.
        assertEquals(ConnectionStatus.SERVER_UNREACHABLE, ReconnectCyclePolicy.statusForCycle(3, verified = false))
        assertEquals(ConnectionStatus.CONNECTED, ReconnectCyclePolicy.statusForCycle(5, verified = true))
    }

    @Test
    fun trafficSleepNetworkAndAdsDeadline() {
        // Disconnect only once the first count reaches the limit of 3 with the last two arguments
        // equal; unequal values (1000 and 1001) keep the tunnel even at 9.
        assertFalse(TrafficCheckPolicy.shouldDisconnect(2, 3, 1000, 1000))
        assertTrue(TrafficCheckPolicy.shouldDisconnect(3, 3, 1000, 1000))
        assertFalse(TrafficCheckPolicy.shouldDisconnect(9, 3, 1000, 1001))

        // Skip only while the count is below the limit; 0 of 0 does not skip.
        assertTrue(SleepSkipPolicy.shouldSkip(2, 3))
        assertFalse(SleepSkipPolicy.shouldSkip(3, 3))
        assertFalse(SleepSkipPolicy.shouldSkip(0, 0))

        // Ethernet or Wi-Fi rank 2 even beside cellular, cellular alone 1, nothing 0.
        assertEquals(2, NetworkPreferencePolicy.transportPriority(hasEthernet = true, hasWifi = false, hasCellular = true))
        assertEquals(2, NetworkPreferencePolicy.transportPriority(hasEthernet = false, hasWifi = true, hasCellular = false))
        assertEquals(1, NetworkPreferencePolicy.transportPriority(hasEthernet = false, hasWifi = false, hasCellular = true))
        assertEquals(0, NetworkPreferencePolicy.transportPriority(hasEthernet = false, hasWifi = false, hasCellular = false))

        // Expired once now reaches start plus duration, 1000 + 600 = 1600; a time before the start
        // is not expired.
        assertFalse(AdsSessionDeadlinePolicy.isExpired(1599, 1000, 600))
        assertTrue(AdsSessionDeadlinePolicy.isExpired(1600, 1000, 600))
        assertFalse(AdsSessionDeadlinePolicy.isExpired(900, 1000, 600))
    }

    @Test
    fun hardTimeout() {
        val pool = Executors.newCachedThreadPool()
        try {
            assertEquals(7, callWithHardTimeout(pool, 1000) { 7 })
            // A call outliving 50 ms surfaces as IllegalStateException caused by TimeoutException,
            // while an exception thrown by the task comes out as ExecutionException carrying it as
            // cause.
            val late = assertThrows(IllegalStateException::class.java) { callWithHardTimeout(pool, 50) { Thread.sleep(2000) } }
            assertTrue(late.cause is TimeoutException)
            val failed = assertThrows(ExecutionException::class.java) { callWithHardTimeout(pool, 1000) { error("boom") } }
            assertEquals("boom", failed.cause?.message)
        } finally {
            // shutdownNow interrupts any task still running, such as the 2 s sleep if the timeout
            // left it going.
            pool.shutdownNow()
        }
    }
}
