package com.quadefen.android.ui.servers

import com.quadefen.android.data.model.ServerConfig
import com.quadefen.android.vpn.ConnectionStatus

/**
 * Being private, this snapshot type can only be built or read from code in this file.
 */
private data class CoreServersState(
    val servers: List<ServerConfig>,
    val selectedServerId: String?,
    val status: ConnectionStatus,
    val pings: Map<String, Long>,
    val testingPings: Boolean,
)
