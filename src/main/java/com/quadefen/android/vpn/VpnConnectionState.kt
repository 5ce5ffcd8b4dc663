package com.quadefen.android.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object VpnConnectionState {
    private val _status = MutableStateFlow(ConnectionStatus.DISCONNECTED)
    val status: StateFlow<ConnectionStatus> = _status

    private val _connectedSince = MutableStateFlow<Long?>(null)
    val connectedSince: StateFlow<Long?> = _connectedSince

    private val _activeServerId = MutableStateFlow<String?>(null)
    val activeServerId: StateFlow<String?> = _activeServerId
    private val _connectedAdsRequired = MutableStateFlow(false)
    val connectedAdsRequired: StateFlow<Boolean> = _connectedAdsRequired

    /** Kill Switch setting of the current session — same semantics as
     *  [connectedAdsRequired]: kept across updates unless given, cleared on disconnect. */
    private val _connectedKillSwitchEnabled = MutableStateFlow(false)
    val connectedKillSwitchEnabled: StateFlow<Boolean> = _connectedKillSwitchEnabled

    /** Whether the ad gate is active; kept separate from [status]. */
    private val _adGateActive = MutableStateFlow(false)
    val adGateActive: StateFlow<Boolean> = _adGateActive

    /** A different server suggested for failover; cleared on disconnect. */
    private val _suggestedFailoverServerId = MutableStateFlow<String?>(null)
    val suggestedFailoverServerId: StateFlow<String?> = _suggestedFailoverServerId

    /**
     * Defaults are read at call time, so an omitted argument keeps the current value.
     */
    fun update(
        status: ConnectionStatus,
        serverId: String? = _activeServerId.value,
        adsRequired: Boolean = _connectedAdsRequired.value,
        killSwitchActive: Boolean = _connectedKillSwitchEnabled.value
    ) {
        _status.value = status
        // The server id is not cleared on DISCONNECTED unless null is passed explicitly.
        _activeServerId.value = serverId
        _connectedSince.value = when (status) {
            // The start time is set only on the first CONNECTED. Going through RECONNECTING and
            // back keeps the original value.
            ConnectionStatus.CONNECTED -> _connectedSince.value ?: System.currentTimeMillis()
            ConnectionStatus.DISCONNECTED -> null
            else -> _connectedSince.value
        }
        // Callers that omit these arguments keep the current snapshot; a disconnect clears it.
        _connectedAdsRequired.value = if (status == ConnectionStatus.DISCONNECTED) false else adsRequired
        _connectedKillSwitchEnabled.value = if (status == ConnectionStatus.DISCONNECTED) false else killSwitchActive
        // Only a full teardown clears the ad gate and the failover suggestion.
        if (status == ConnectionStatus.DISCONNECTED) {
            _adGateActive.value = false
            _suggestedFailoverServerId.value = null
        }
    }

    /**
     * This does not check status. A later DISCONNECTED update resets it to false.
     */
    fun setAdGateActive(active: Boolean) { _adGateActive.value = active }
    /**
     * Like the ad gate, this is cleared by any DISCONNECTED update, whatever was set here.
     */
    fun setSuggestedFailoverServer(serverId: String?) { _suggestedFailoverServerId.value = serverId }

    /** Interval between ad gates: 2 hours. */
    const val AD_GATE_INTERVAL_MS = 2 * 60 * 60 * 1000L
    /** How long the placeholder ad gate dialog lasts. */
    const val AD_GATE_PLACEHOLDER_DURATION_MS = 3000L
}

/** True for states where a tunnel session is considered alive. */
fun ConnectionStatus.isLiveSession(): Boolean =
    this == ConnectionStatus.CONNECTED ||
        this == ConnectionStatus.RECONNECTING ||
        this == ConnectionStatus.SERVER_UNREACHABLE
