package com.quadefen.android.vpn

/**
 * Pure VPN lifecycle rules for reconnect cycles.
 */
object ReconnectCyclePolicy {

    /** Consecutive failed cycles before surfacing [ConnectionStatus.SERVER_UNREACHABLE]. */
    const val CYCLES_BEFORE_UNREACHABLE = 3

    /**
     * Indexed by cycle - 1. Cycle 1 waits 15 s, cycle 2 waits 30 s, and cycle 3, later cycles, and
     * 0 or below wait 60 s.
     */
    private val BACKOFF_MS = longArrayOf(15_000L, 30_000L, 60_000L)

    /** 15s → 30s → 60s, using the last value for any cycle outside that range. */
    fun backoffMsForCycle(cycle: Int): Long =
        BACKOFF_MS.getOrElse(cycle - 1) { BACKOFF_MS.last() }

    /**
     * Status to report for a cycle attempt. 3 consecutive failures mean
     * cycling is not helping: report SERVER_UNREACHABLE.
     */
    fun statusForCycle(cycle: Int, verified: Boolean): ConnectionStatus = when {
        // Verification wins over the count, so even cycle 5 reports CONNECTED.
        verified -> ConnectionStatus.CONNECTED
        cycle >= CYCLES_BEFORE_UNREACHABLE -> ConnectionStatus.SERVER_UNREACHABLE
        else -> ConnectionStatus.RECONNECTING
    }
}
