package com.quadefen.android.vpn

object ServerFailoverPolicy {
    /**
     * Walks [orderedServerIds] starting after [currentServerId] and returns the first candidate
     * whose cooldown has expired (or that has no cooldown). Returns null when [currentServerId] is
     * not in the list, when fewer than 2 candidates exist, or when every other candidate is still
     * cooling down.
     */
    fun nextCandidate(
        orderedServerIds: List<String>,
        currentServerId: String,
        onCooldownUntilEpochMs: Map<String, Long>,
        nowEpochMs: Long
    ): String? {
        val currentIndex = orderedServerIds.indexOf(currentServerId)
        if (currentIndex == -1 || orderedServerIds.size < 2) return null
        for (offset in 1 until orderedServerIds.size) {
            // The modulo wraps past the end: with 3 servers and the current one at index 2, offset
            // 1 checks index 0. Offsets stop at size - 1, so the current server is never returned.
            val candidate = orderedServerIds[(currentIndex + offset) % orderedServerIds.size]
            val coolingUntil = onCooldownUntilEpochMs[candidate]
            // A cooldown ends at exactly its timestamp, because equal counts as expired.
            if (coolingUntil == null || nowEpochMs >= coolingUntil) return candidate
        }
        return null
    }

    /** True when no switch has happened yet or at least [minIntervalMs] has passed since the
     *  last one. */
    fun canSwitchNow(lastSwitchAtEpochMs: Long?, nowEpochMs: Long, minIntervalMs: Long): Boolean =
        lastSwitchAtEpochMs == null || nowEpochMs - lastSwitchAtEpochMs >= minIntervalMs
}
