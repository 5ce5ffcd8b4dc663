/*
 * Immutable snapshot of what the connection screen shows: VPN status, chosen server, account
 * flags, update offer, ads-session timing, failover suggestion and kill-switch state.
 */
package com.quadefen.android.ui.connection

import com.quadefen.android.data.model.ServerConfig
import com.quadefen.android.data.network.UpdateApi
import com.quadefen.android.vpn.ConnectionStatus

/**
 * The defaults describe a disconnected state with no server and auto selection. Example: with no
 * selectedServer and firstServerId "a", connectTargetId is "a".
 */
data class ConnectionUiState(
    val status: ConnectionStatus = ConnectionStatus.DISCONNECTED,
    val selectedServer: ServerConfig? = null,
    val hasAnyServer: Boolean = false,
    val isAutoSelected: Boolean = true,
    val telegramLinkRequired: Boolean = false,
    val availableUpdate: UpdateApi.VersionInfo? = null,
    val adsSessionEndsAt: Long? = null,
    val adsSessionExpired: Boolean = false,
    val suggestedFailoverServer: ServerConfig? = null,
    val killSwitchEnabled: Boolean = false,
    /** Запасной id сервера для кнопки подключения, если [selectedServer] пуст. */
    private val firstServerId: String? = null,
) {
    /** Предпочитаем выбранный сервер; иначе [firstServerId]. */
    val connectTargetId: String?
        get() = selectedServer?.id ?: firstServerId
}
