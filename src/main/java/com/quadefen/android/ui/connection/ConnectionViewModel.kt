/*
 * Builds the connection screen state by merging status flows from VpnConnectionState with the
 * server list, the selected id and the cached account status from the repositories, plus an update
 * offer. The merged StateFlow collects eagerly in viewModelScope, so it tracks changes before any
 * UI subscribes. Construction also starts the usage trial and an update check.
 */
package com.quadefen.android.ui.connection

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quadefen.android.BuildConfig
import com.quadefen.android.data.model.AccountState
import com.quadefen.android.data.model.AutoServer
import com.quadefen.android.data.model.ServerConfig
import com.quadefen.android.data.network.UpdateApi
import com.quadefen.android.data.repository.AccountRepository
import com.quadefen.android.data.repository.ServerRepository
import com.quadefen.android.data.repository.UsageRepository
import com.quadefen.android.vpn.ConnectionStatus
import com.quadefen.android.vpn.VpnConnectionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

/**
 * True when no VPN tunnel is active and the account requires ads.
 */
fun isAdsSessionExpired(status: ConnectionStatus, accountAdsRequired: Boolean): Boolean =
    status == ConnectionStatus.DISCONNECTED && accountAdsRequired

class ConnectionViewModel(
    private val serverRepository: ServerRepository,
    private val accountRepository: AccountRepository,
    private val usageRepository: UsageRepository,
    private val hwid: String?
) : ViewModel() {

    /**
     * Only checkForUpdate writes this and uiState reads it. Once set, a later failed or older
     * fetch does not clear it.
     */
    private val availableUpdate = MutableStateFlow<UpdateApi.VersionInfo?>(null)

    // An ads-gated session ends two hours after the connection was established.
    private val adsSessionEndsAt: Flow<Long?> =
        combine(VpnConnectionState.connectedSince, VpnConnectionState.connectedAdsRequired) { since, adsRequired ->
            if (adsRequired && since != null) since + 7_200_000L else null
        }

    /**
     * Yields null for a null id or an id missing from the current list, and resolves again
     * whenever either flow emits.
     */
    private val suggestedFailoverServer: Flow<ServerConfig?> = combine(
        VpnConnectionState.suggestedFailoverServerId,
        serverRepository.serversFlow
    ) { suggestedId, servers ->
        suggestedId?.let { id -> servers.find { it.id == id } }
    }

    /**
     * combine waits for a first value from every source, so subscribers see the default
     * ConnectionUiState() until then. The three later sources are chained with copy because the
     * five-flow combine is the widest typed overload.
     */
    val uiState: StateFlow<ConnectionUiState> = combine(
        VpnConnectionState.status,
        serverRepository.serversFlow,
        serverRepository.selectedServerIdFlow,
        accountRepository.cachedStatusFlow,
        availableUpdate
    ) { vpnStatus, servers, selectedId, accountStatus, update ->
        val selectedServer = servers.find { it.id == selectedId }
        val hasServers = servers.isNotEmpty()
        // A null selection or the AutoServer.ID marker reports auto mode even when selectedServer
        // is null.
        val isAutoSelected = selectedId == null || selectedId == AutoServer.ID
        val needsTelegram = accountStatus?.state == AccountState.TELEGRAM_REQUIRED
        // A null cached status counts as no ads requirement. Expiry therefore needs both
        // DISCONNECTED and adsRequired true.
        val adsSessionExpired = isAdsSessionExpired(
            vpnStatus,
            accountStatus?.adsRequired == true
        )
        val firstServerId = servers.firstOrNull()?.id
        // Arguments are positional in constructor order. The three fields that the chained
        // combines fill are passed here as null, null and false.
        ConnectionUiState(
            vpnStatus,
            selectedServer,
            hasServers,
            isAutoSelected,
            needsTelegram,
            update,
            null,
            adsSessionExpired,
            null,
            false,
            firstServerId
        )
    }.combine(adsSessionEndsAt) { state, endsAt ->
        state.copy(adsSessionEndsAt = endsAt)
    }.combine(suggestedFailoverServer) { state, failoverServer ->
        state.copy(suggestedFailoverServer = failoverServer)
    }.combine(VpnConnectionState.connectedKillSwitchEnabled) { state, killSwitchEnabled ->
        state.copy(killSwitchEnabled = killSwitchEnabled)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, ConnectionUiState())

    init {
        // The trial start and the update check run as separate coroutines with no ordering between
        // them.
        viewModelScope.launch { usageRepository.ensureTrialStarted() }
        checkForUpdate()
    }

    fun checkForUpdate() {
        viewModelScope.launch {
            // Each call launches a new fetch on Dispatchers.IO, and the result is applied back on
            // viewModelScope's dispatcher.
            val info = withContext(Dispatchers.IO) {
                UpdateApi.fetchLatestVersion(BuildConfig.UPDATE_CHECK_URL)
            }
            // Only a fetched versionCode above this build's is published; a null result from a
            // failed fetch leaves any earlier value in place.
            if (info != null && info.versionCode > BuildConfig.VERSION_CODE) {
                availableUpdate.value = info
            }
        }
    }

    fun refreshAccountStatusIfBlocked() {
        viewModelScope.launch {
            // Reads the current cached status once. refresh runs only for TELEGRAM_REQUIRED and
            // receives hwid even when it is null.
            val cached = accountRepository.cachedStatusFlow.first()
            if (cached?.state == AccountState.TELEGRAM_REQUIRED) {
                accountRepository.refresh(hwid)
            }
        }
    }

    class Factory(
        private val serverRepository: ServerRepository,
        private val accountRepository: AccountRepository,
        private val usageRepository: UsageRepository,
        private val hwid: String?
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Each call builds a new ConnectionViewModel from the stored values, whatever
            // modelClass is requested.
            return ConnectionViewModel(serverRepository, accountRepository, usageRepository, hwid) as T
        }
    }
}
