/*
 * A snapshot of byte counters split by proxied and direct routes, plus the current rates.
 */
package com.quadefen.android.vpn

data class TrafficStats(
    val proxyUpBytes: Long = 0,
    val proxyDownBytes: Long = 0,
    val directUpBytes: Long = 0,
    val directDownBytes: Long = 0,
    val upBytesPerSecond: Long = 0,
    val downBytesPerSecond: Long = 0
)
