/*
 * Holds one log message with its epoch-millisecond timestamp.
 */
package com.quadefen.android.vpn

data class LogEntry(
    val timestamp: Long,
    val message: String,
)
