/*
 * Orders servers for display by the chosen mode and returns a new list, leaving the input
 * unchanged.
 */
package com.quadefen.android.data.repository

import com.quadefen.android.data.model.ServerConfig
import com.quadefen.android.data.model.ServerSortMode

object ServerSort {
    fun apply(
        servers: List<ServerConfig>,
        pings: Map<String, Long?>,
        mode: ServerSortMode,
    ): List<ServerConfig> = when (mode) {
        ServerSortMode.NONE -> servers
        ServerSortMode.ALPHABETICAL -> servers.sortedBy { it.remark.lowercase() }
        // Servers with no ping result sort last; sortedBy is stable, so ties keep their original
        // order.
        ServerSortMode.PING -> servers.sortedBy { pings[it.id] ?: Long.MAX_VALUE }
    }
}
