package com.quadefen.android.vpn

/**
 * Decides whether another tick of a periodic loop should be skipped: skipping continues while
 * fewer than [maxConsecutiveSkips] consecutive skips have happened.
 */
object SleepSkipPolicy {
    /**
     * A maxConsecutiveSkips of 0 or less means no tick is ever skipped.
     */
    fun shouldSkip(consecutiveSkips: Int, maxConsecutiveSkips: Int): Boolean =
        consecutiveSkips < maxConsecutiveSkips
}
