package com.quadefen.android.ui.servers

import com.quadefen.android.data.model.ServerConfig
import com.quadefen.android.vpn.ConnectionStatus

/**
 * Snapshot of the servers screen. servers is already sorted by the chosen sort mode; pings is keyed
 * by server id, and a null value means the measurement produced no delay.
 */
data class ServersUiState(
    val servers: List<ServerConfig> = emptyList(),
    val selectedServerId: String? = null,
    val status: ConnectionStatus = ConnectionStatus.DISCONNECTED,
    val pings: Map<String, Long?> = emptyMap(),
    val testingPings: Boolean = false,
    val bootstrapping: Boolean = false,
    val bootstrapFailed: Boolean = false,
)
