/*
 * Backs the servers screen: it merges stored servers, the selected id, VPN status, ping results
 * and bootstrap flags into one sorted `uiState`, and derives per-subscription row counts. On
 * creation it dedupes stored servers once, then runs the trial bootstrap, which may swap the
 * shared default subscription for a personal one. Imports and refreshes go through
 * `fetchAndParseSubscription`, which returns an empty list on any fetch failure, so callers treat
 * empty as failure and leave stored servers alone. The two ping actions share the `testingPings`
 * flag, so only one ping run starts at a time.
 */
package com.quadefen.android.ui.servers

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quadefen.android.BuildConfig
import com.quadefen.android.data.model.ServerConfig
import com.quadefen.android.data.network.SubscriptionFetcher
import com.quadefen.android.data.network.subscriptionOptionsFor
import com.quadefen.android.data.parser.ConfigUriParser
import com.quadefen.android.data.repository.AccountRepository
import com.quadefen.android.data.repository.ServerDedup
import com.quadefen.android.data.repository.ServerRepository
import com.quadefen.android.data.repository.ServerSort
import com.quadefen.android.data.repository.SettingsRepository
import com.quadefen.android.vpn.AppLogger
import com.quadefen.android.vpn.ConnectionStatus
import com.quadefen.android.vpn.PingTester
import com.quadefen.android.vpn.VpnConnectionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

/**
 * The typed `combine` overloads in kotlinx.coroutines take at most five flows, so these five
 * inputs are bundled here first and then combined with four more in `uiState`.
 */
private data class CoreServersState(
    val servers: List<ServerConfig>,
    val selectedServerId: String?,
    val status: ConnectionStatus,
    val pings: Map<String, Long?>,
    val testingPings: Boolean,
)

class ServersViewModel(
    private val repository: ServerRepository,
    private val settingsRepository: SettingsRepository,
    private val accountRepository: AccountRepository,
    private val hwid: String?,
) : ViewModel() {

    /**
     * Ping delays keyed by server id, where a null value means no delay was measured; each ping
     * run replaces the whole map rather than merging into it.
     */
    private val pingResults = MutableStateFlow<Map<String, Long?>>(emptyMap())
    /**
     * Busy flag shared by `testAllPings` and `selectFastest`; each checks it before launching and
     * clears it when its run ends, whether the run succeeded or failed.
     */
    private val testingPings = MutableStateFlow(false)

    /** True while the trial bootstrap is running. */
    private val bootstrapping = MutableStateFlow(false)

    /** Set when the trial bootstrap failed. */
    private val bootstrapFailed = MutableStateFlow(false)

    /** The 5 raw inputs [uiState] combines — see [CoreServersState]. */
    private val coreState = combine(
        repository.serversFlow,
        repository.selectedServerIdFlow,
        VpnConnectionState.status,
        pingResults,
        testingPings,
    ) { servers, selectedId, status, pings, testing ->
        CoreServersState(servers, selectedId, status, pings, testing)
    }

    /**
     * Started eagerly, so it collects from construction and holds `ServersUiState()` until every
     * input has emitted once; any change, including new ping results, re-runs the sort.
     */
    val uiState: StateFlow<ServersUiState> = combine(
        coreState,
        bootstrapping,
        bootstrapFailed,
        settingsRepository.settingsFlow,
    ) { core, isBootstrapping, bootstrapFailedValue, settings ->
        ServersUiState(
            ServerSort.apply(
                core.servers,
                core.pings,
                settings.sortServers,
            ),
            core.selectedServerId,
            core.status,
            core.pings,
            core.testingPings,
            isBootstrapping,
            bootstrapFailedValue,
        )
    }
        .stateIn(viewModelScope, SharingStarted.Eagerly, ServersUiState())

    /** One row per subscription source, with the number of servers it currently provides. */
    val subscriptionSourceRows: StateFlow<List<SubscriptionSourceRow>> = combine(
        repository.subscriptionSourcesFlow,
        repository.serversFlow,
    ) { sources, servers ->
        sources.map { source ->
            SubscriptionSourceRow(
                source.url,
                source.addedAt,
                servers.count { it.subscriptionUrl == source.url },
            )
        }
    }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Runs the dedupe and the bootstrap in one coroutine, so the bootstrap only starts after
     * stored servers have been deduped.
     */
    init {
        viewModelScope.launch {
            repository.dedupeExistingServersOnce()
            bootstrapOrSelfIssueTrial()
        }
    }

    /** Retries the trial bootstrap unless one is already running. */
    fun retryBootstrap() {
        // Skips a retry while a bootstrap is running, so repeated taps cannot start overlapping
        // bootstraps.
        if (bootstrapping.value) return
        viewModelScope.launch { bootstrapOrSelfIssueTrial() }
    }

    /**
     * Issues a trial key if none exists yet, subscribes to its personal subscription and loads
     * those servers.
     */
    private suspend fun bootstrapOrSelfIssueTrial() {
        // Clears any earlier failure at the start, so a retry hides the error state until this
        // attempt finishes.
        bootstrapping.value = true
        bootstrapFailed.value = false
        when (val result = accountRepository.issueTrialIfNeeded(hwid)) {
            // An existing key means nothing is fetched here; the stored servers and subscriptions
            // stay as they are.
            AccountRepository.TrialIssueResult.AlreadyHasKey -> Unit
            is AccountRepository.TrialIssueResult.Failed -> {
                bootstrapFailed.value = true
                AppLogger.log("Trial self-issuance failed: ${result.cause::class.simpleName}: ${result.cause.message}")
            }
            is AccountRepository.TrialIssueResult.Issued -> {
                // Drop the shared public subscription once a personal key has been issued.
                repository.removeSubscriptionSource(BuildConfig.DEFAULT_SUBSCRIPTION_URL)
                // By this point the default source has already been removed, so if this fetch
                // yields nothing, neither subscription supplies servers and the failure flag
                // offers a retry.
                val personalUrl = personalSubscriptionUrl(result.key)
                val servers = fetchAndParseSubscription(personalUrl)
                // An empty list covers both a failed fetch and a body that parsed to zero servers;
                // the two cases are not told apart.
                if (servers.isNotEmpty()) {
                    repository.replaceSubscriptionSource(personalUrl, servers)
                    AppLogger.log("Self-issued a trial key and bootstrapped ${servers.size} server(s)")
                } else {
                    bootstrapFailed.value = true
                    AppLogger.log("Self-issued a trial key but the personal subscription fetch failed or returned no servers")
                }
            }
        }
        // Reached after every branch of the `when`, so the spinner state ends even when the
        // bootstrap failed.
        bootstrapping.value = false
    }

    /** Imports a key's personal subscription URL in one step. */
    fun importPersonalSubscription(key: String, onResult: (Boolean) -> Unit = {}) {
        // The key becomes a subscription URL and follows the normal URL import, replacing any
        // servers already stored for that URL.
        importSubscriptionUrl(personalSubscriptionUrl(key), onResult)
    }

    /**
     * The key is appended as given, as the last path segment under the account base URL.
     */
    private fun personalSubscriptionUrl(key: String): String =
        "${BuildConfig.ACCOUNT_BASE_URL}/subscription/$key"

    /**
     * Re-downloads every imported subscription and/or measures latency to each server,
     * depending on the update-on-open and ping-on-open settings.
     */
    fun onScreenOpened(context: Context) {
        // Reads one settings snapshot; the refresh is awaited before pings start, so the ping run
        // reads the refreshed server list.
        viewModelScope.launch {
            val settings = settingsRepository.settingsFlow.first()
            if (settings.updateOnOpen) refreshAllSubscriptionSources()
            if (settings.pingOnOpen) testAllPings(context)
        }
    }

    /**
     * Sources are fetched one after another; a source whose fetch yields nothing keeps its
     * previous servers.
     */
    private suspend fun refreshAllSubscriptionSources() {
        val sources = repository.subscriptionSourcesFlow.first()
        for (source in sources) {
            val servers = fetchAndParseSubscription(source.url)
            if (servers.isNotEmpty()) {
                repository.replaceSubscriptionSource(source.url, servers)
                AppLogger.log("Refreshed subscription on open (${source.url}): ${servers.size} server(s)")
            }
        }
    }

    /** Manual per-subscription re-fetch. */
    fun refreshSubscriptionSource(url: String) {
        // Same rule as the on-open refresh: an empty result leaves the stored servers and only
        // logs.
        viewModelScope.launch {
            val servers = fetchAndParseSubscription(url)
            if (servers.isNotEmpty()) {
                repository.replaceSubscriptionSource(url, servers)
                AppLogger.log("Manually refreshed subscription ($url): ${servers.size} server(s)")
            } else {
                AppLogger.log("Manual subscription refresh failed or returned no servers ($url)")
            }
        }
    }

    fun removeSubscriptionSource(url: String) {
        viewModelScope.launch { repository.removeSubscriptionSource(url) }
    }

    /**
     * Empty input returns before any settings or server reads.
     */
    private suspend fun addServers(candidates: List<ServerConfig>) {
        if (candidates.isEmpty()) return
        val forbidDuplicates = settingsRepository.settingsFlow.first().forbidDuplicates
        val existing = repository.serversFlow.first()
        // Candidates are filtered against a single snapshot of the stored servers, using the
        // forbid-duplicates setting; the survivors are then added one at a time.
        val deduped = ServerDedup.serversToAdd(existing, candidates, forbidDuplicates)
        for (server in deduped) {
            repository.addServer(server)
        }
    }

    fun selectServer(id: String) {
        viewModelScope.launch { repository.setSelected(id) }
    }

    /**
     * Returns at once if a ping run is already going, whichever of the two ping actions started
     * it.
     */
    fun testAllPings(context: Context) {
        if (testingPings.value) return
        viewModelScope.launch {
            testingPings.value = true
            runCatching {
                val settings = settingsRepository.settingsFlow.first()
                val servers = repository.serversFlow.first()
                // The application context is passed, so the screen's context is not held while the
                // pings run.
                PingTester.pingServers(context.applicationContext, servers, settings.pingTestUrl)
            }.onSuccess { results ->
                pingResults.value = results
            }.onFailure { e ->
                AppLogger.log("Ping test failed: ${e::class.simpleName}: ${e.message}")
            }
            // Cleared after either outcome, so a failed run does not leave the ping actions
            // locked.
            testingPings.value = false
        }
    }

    fun selectFastest(context: Context) {
        if (testingPings.value) return
        viewModelScope.launch {
            testingPings.value = true
            runCatching {
                val settings = settingsRepository.settingsFlow.first()
                val servers = repository.serversFlow.first()
                // Detailed outcomes carry an error for each server, used below to explain why no
                // server was reachable.
                val outcomes = PingTester.pingServersDetailed(context.applicationContext, servers, settings.pingTestUrl)
                servers to outcomes
            }.onSuccess { (servers, outcomes) ->
                pingResults.value = outcomes.mapValues { it.value.delayMs }
                // Picks the smallest non-null delay: for outcomes a=120, b=null, c=80, b is
                // skipped and c is selected.
                val best = outcomes.entries
                    .filter { it.value.delayMs != null }
                    .minByOrNull { it.value.delayMs!! }
                if (best != null) {
                    repository.setSelected(best.key)
                } else {
                    // Maps ids to remarks for the log; an id not found among the pinged servers
                    // falls back to itself, and a missing error shows as "unknown".
                    val names = servers.associate { it.id to it.remark }
                    val summary = outcomes.entries.joinToString(separator = "; ") { (id, o) ->
                        "${names[id] ?: id}: ${o.error ?: "unknown"}"
                    }
                    AppLogger.log("Auto-select fastest: no reachable server ($summary)")
                }
            }.onFailure { e ->
                AppLogger.log("Auto-select fastest failed: ${e::class.simpleName}: ${e.message}")
            }
            testingPings.value = false
        }
    }

    /**
     * Unlike URL imports, the servers found here are not tied to a subscription source and go
     * through deduplication in `addServers`.
     */
    fun importConfig(text: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            // `parse` returns a Result; on success the single server is wrapped in a list, and on
            // failure the same text is parsed again as a multi-line subscription body.
            val single = ConfigUriParser.parse(text).map { listOf(it) }
            val parsed = single.getOrElse { ConfigUriParser.parseSubscriptionBody(text) }
            if (parsed.isEmpty()) {
                // `onResult` runs inside `viewModelScope`, which dispatches on the main thread, so
                // the callback may touch UI.
                onResult(false)
            } else {
                addServers(parsed)
                onResult(true)
            }
        }
    }

    /**
     * Stores the parsed servers under this URL, replacing any it already supplied; no duplicate
     * check against other sources runs here.
     */
    fun importSubscriptionUrl(url: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val parsed = fetchAndParseSubscription(url)
            if (parsed.isEmpty()) {
                onResult(false)
            } else {
                repository.replaceSubscriptionSource(url, parsed)
                onResult(true)
            }
        }
    }

    /**
     * Returns the parsed servers, or an empty list after logging when the fetch throws or the body
     * is refused.
     */
    private suspend fun fetchAndParseSubscription(url: String): List<ServerConfig> {
        val settings = settingsRepository.settingsFlow.first()
        // Request options depend on the URL, the current settings and `hwid`.
        val options = subscriptionOptionsFor(url, settings, hwid)
        return runCatching {
            // The blocking download runs on the IO dispatcher, so callers in `viewModelScope` can
            // await it.
            val body = withContext(Dispatchers.IO) { SubscriptionFetcher.fetch(url, options) }
            // A body that looks age-encrypted is refused only when the encrypted-subscription
            // setting is on; the exception is caught below and turns into an empty result.
            if (settings.subscriptionEncrypted && SubscriptionFetcher.looksAgeEncrypted(body)) {
                throw IllegalStateException(
                    "Encrypted subscriptions aren't supported yet (no key storage/UI exists) — turn off \"Зашифрованная подписка\" or use a plain-text subscription URL",
                )
            }
            body
        }.onFailure { e ->
            AppLogger.log("Subscription fetch failed ($url): ${e::class.simpleName}: ${e.message}")
        }.fold(
            onSuccess = { body -> ConfigUriParser.parseSubscriptionBody(body) },
            onFailure = { emptyList() },
        )
    }

    /**
     * Deletes a server by id.
     */
    fun removeServer(id: String) {
        viewModelScope.launch { repository.removeServer(id) }
    }

    /**
     * Passes its constructor arguments straight to `ServersViewModel`.
     */
    class Factory(
        private val repository: ServerRepository,
        private val settingsRepository: SettingsRepository,
        private val accountRepository: AccountRepository,
        private val hwid: String?,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds a `ServersViewModel` whatever `modelClass` is asked for; that unchecked cast
            // is why the suppression is needed.
            return ServersViewModel(repository, settingsRepository, accountRepository, hwid) as T
        }
    }
}
