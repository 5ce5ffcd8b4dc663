package com.quadefen.android.ui.servers

/**
 * One subscription source as the subscriptions list shows it; serverCount is the number of stored
 * servers stamped with [url].
 */
data class SubscriptionSourceRow(
    val url: String,
    val addedAt: Long,
    val serverCount: Int,
)
