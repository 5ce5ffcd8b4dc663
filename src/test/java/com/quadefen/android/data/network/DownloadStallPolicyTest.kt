/*
 * Checks DownloadStallPolicy's progress figures and its stall clock, using fixed millisecond
 * timestamps instead of the real clock.
 */
package com.quadefen.android.data.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DownloadStallPolicyTest {
    @Test
    fun progressAndStall() {
        val mb = 1024L * 1024
        // A total of 0 bytes gives no display rather than a division by zero.
        assertNull(DownloadStallPolicy.progressDisplay(10, 0))
        // 5 MiB of 10 MiB gives 50 percent, shown as 5 of 10 MB.
        assertEquals(DownloadStallPolicy.ProgressDisplay(50, 5, 10), DownloadStallPolicy.progressDisplay(5 * mb, 10 * mb))
        // Bytes past the total are capped at 100 percent.
        assertEquals(100, DownloadStallPolicy.progressDisplay(12 * mb, 10 * mb)!!.percent)

        val start = DownloadStallPolicy.initialStallState(1_000)
        assertFalse(DownloadStallPolicy.isStalled(start, 30_999))
        // A download counts as stalled 30,000 ms after the last progress: a start at 1,000 stalls
        // at 31,000.
        assertTrue(DownloadStallPolicy.isStalled(start, 31_000))
        // Only a rise in bytes moves the clock; the same count later does not.
        val moved = DownloadStallPolicy.observe(start, 10, 20_000)
        assertEquals(moved, DownloadStallPolicy.observe(moved, 10, 40_000))
        assertFalse(DownloadStallPolicy.isStalled(moved, 49_999))
        // Progress at 20,000 restarts the window, so the stall comes at 50,000, not 31,000.
        assertTrue(DownloadStallPolicy.isStalled(moved, 50_000))
    }
}
