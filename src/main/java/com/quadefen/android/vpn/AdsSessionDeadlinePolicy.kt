package com.quadefen.android.vpn

/**
 * Pure decision logic for whether an Ads-flavor VPN session has run past its interval.
 */
object AdsSessionDeadlinePolicy {
    /**
     * @param nowEpochMs current system time (injected for testability)
     * @param connectedSinceEpochMs session start timestamp
     * @param intervalMs session duration in milliseconds
     * @return true when the session has elapsed, so a still-up tunnel must be stopped
     */
    fun isExpired(
        nowEpochMs: Long,
        connectedSinceEpochMs: Long,
        intervalMs: Long,
    ): Boolean {
        // Expiry is inclusive. E.g. start 1000, interval 600, now 1600 gives true. A clock set
        // back gives negative elapsed time and false.
        return nowEpochMs - connectedSinceEpochMs >= intervalMs
    }
}
