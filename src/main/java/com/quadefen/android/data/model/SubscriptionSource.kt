/*
 * Serializable subscription URL whose addedAt defaults to construction time in epoch milliseconds.
 */
package com.quadefen.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionSource(
    val url: String,
    val addedAt: Long = System.currentTimeMillis()
)
