package com.quadefen.android.vpn

object TrafficCheckPolicy {
    /**
     * Decides whether a streak of failed checks warrants a disconnect. Requires [threshold]
     * consecutive failures AND that [currentDownBytes] has not grown past [streakStartDownBytes]
     * since the streak began.
     */
    fun shouldDisconnect(
        consecutiveFailures: Int,
        threshold: Int,
        streakStartDownBytes: Long,
        currentDownBytes: Long
    ): Boolean {
        if (consecutiveFailures < threshold) return false
        // Any download growth during the streak means traffic still flows. So streakStart 1000 and
        // current 1001 never disconnects, however many checks failed.
        return currentDownBytes <= streakStartDownBytes
    }
}
