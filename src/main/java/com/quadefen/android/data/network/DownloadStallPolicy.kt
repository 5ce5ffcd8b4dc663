package com.quadefen.android.data.network

/**
 * Pure stall/progress logic for update downloads, free of network/Android dependencies.
 *
 * Stall definition: a download made NO progress for [STALL_THRESHOLD_MS].
 */
object DownloadStallPolicy {

    /** Time with zero byte progress after which the download is declared stalled. */
    const val STALL_THRESHOLD_MS = 30_000L

    /**
     * Only observe updates this, and only when the byte count rises.
     */
    data class StallState(val lastProgressBytes: Long, val lastProgressAtMs: Long)

    data class ProgressDisplay(val percent: Int, val downloadedMb: Int, val totalMb: Int)

    /**
     * Percent/MB for the progress UI. Returns null while the total length is unknown (<= 0).
     * Percent is clamped to 0..100.
     */
    fun progressDisplay(bytesDownloaded: Long, totalBytes: Long): ProgressDisplay? {
        if (totalBytes <= 0L) return null
        /**
         * Multiplying by 100 before dividing keeps integer precision (512 of 1024 bytes gives 50).
         * The clamp caps the result at 100 when more bytes arrive than the reported total.
         */
        val percent = ((bytesDownloaded * 100) / totalBytes).toInt().coerceIn(0, 100)
        return ProgressDisplay(
            percent = percent,
            downloadedMb = (bytesDownloaded / (1024 * 1024)).toInt(),
            totalMb = (totalBytes / (1024 * 1024)).toInt(),
        )
    }

    /**
     * Starting at zero bytes means a download that never delivers a byte counts as stalled 30 s
     * after this call.
     */
    fun initialStallState(nowMs: Long): StallState = StallState(0L, nowMs)

    /** Record a fresh byte count. Only an INCREASE counts as progress. */
    fun observe(state: StallState, bytesDownloaded: Long, nowMs: Long): StallState =
        if (bytesDownloaded > state.lastProgressBytes) StallState(bytesDownloaded, nowMs) else state

    /** True once [thresholdMs] elapsed since the last observed byte progress. */
    fun isStalled(
        state: StallState,
        nowMs: Long,
        thresholdMs: Long = STALL_THRESHOLD_MS,
    ): Boolean = nowMs - state.lastProgressAtMs >= thresholdMs
}
