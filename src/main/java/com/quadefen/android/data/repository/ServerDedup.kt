package com.quadefen.android.data.repository

import com.quadefen.android.data.model.ProtocolType
import com.quadefen.android.data.model.ServerConfig

object ServerDedup {
    /**
     * Identity ignores id and remark, so servers with equal protocol, address:port and userId
     * match. A custom JSON config has none of these: its JSON text stands for them.
     */
    fun identity(server: ServerConfig): Triple<ProtocolType, String, String?> =
        if (server.protocol == ProtocolType.CUSTOM) Triple(server.protocol, server.customConfigJson.orEmpty(), null)
        else Triple(server.protocol, "${server.address}:${server.port}", server.userId)

    fun serversToAdd(
        existing: List<ServerConfig>,
        incoming: List<ServerConfig>,
        forbidDuplicates: Boolean,
    ): List<ServerConfig> {
        // Without the flag, incoming is returned unchanged.
        if (!forbidDuplicates) return incoming
        val existingIdentities = existing.map { identity(it) }.toSet()
        // Only checks against existing, so duplicates within incoming itself are kept.
        return incoming.filter { identity(it) !in existingIdentities }
    }
}
