/*
 * Runs the device VPN as an Android VpnService. It builds a tun interface (none in proxy-only
 * mode), starts a ProxyEngine on it and keeps the connection alive. onStartCommand only dispatches
 * intents to connect(), disconnect(), user-confirmed server switches, the ads session limit and
 * debug triggers. connect() stores the server and settings in fields that the two watcher loops,
 * the network callbacks and the reconnect path read later. Engine deaths, failed traffic probes
 * and preferred-network changes all lead into handleDeadConnection(), which holds reconnectMutex
 * while it restarts and verifies the engine and may fail over or suggest another server. State
 * goes out through VpnConnectionState and the foreground notification.
 */
package com.quadefen.android.vpn

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.system.OsConstants
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.quadefen.android.BuildConfig
import com.quadefen.android.R
import com.quadefen.android.data.model.AccountState
import com.quadefen.android.data.model.AppSettings
import com.quadefen.android.data.model.AutoServer
import com.quadefen.android.data.model.PerAppProxyMode
import com.quadefen.android.data.model.ServerConfig
import com.quadefen.android.data.model.ServiceMode
import com.quadefen.android.data.repository.AccountRepository
import com.quadefen.android.data.repository.ServerRepository
import com.quadefen.android.data.repository.SettingsRepository
import com.quadefen.android.ui.MainActivity
import com.quadefen.android.util.AppLocale
import com.quadefen.android.util.LocalePrefs
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.UnknownHostException
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TunnelVpnService : VpnService() {

    /**
     * SupervisorJob keeps one failing child (a watcher, a connect attempt, a teardown) from
     * cancelling the other coroutines launched on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The engine gets protect() so the sockets it opens are exempt from the VPN's own routing.
     * Without it, the engine's outbound traffic would be routed back into the tunnel it serves.
     */
    private val engine: ProxyEngine = XrayProxyEngine { fd -> protect(fd) }
    /**
     * Lazy because applicationContext isn't attached while the service object is being
     * constructed. The first real use is inside connect()'s coroutine or a later reconnect or
     * switch.
     */
    private val serverRepository by lazy { ServerRepository(applicationContext) }
    private val settingsRepository by lazy { SettingsRepository(applicationContext) }
    private val accountRepository by lazy { AccountRepository(applicationContext) }

    /**
     * The coroutine of the latest connect() call. A new connect(), disconnect() and onDestroy()
     * cancel it, which stops it at its next suspension point.
     */
    @Volatile
    private var job: Job? = null
    /**
     * Null in proxy-only mode, before the first tunnel and after teardown. In VPN mode the health
     * watcher treats a null here as nothing to check.
     */
    private var tunFd: ParcelFileDescriptor? = null

    // Remembered so the health watchers and the network-change reconnect can
    // rebuild the same tunnel later without re-reading the repositories.
    @Volatile
    private var connectedServer: ServerConfig? = null
    /**
     * Set together with connectedServer only after a successful start and cleared together in
     * disconnect(). The watchers and the reconnect helpers return or skip while either one is
     * null.
     */
    private var connectedSettings: AppSettings? = null

    /**
     * Engine-health loop started by startHealthWatcher(); connect(), disconnect() and onDestroy()
     * cancel it.
     */
    private var healthJob: Job? = null
    /**
     * Counts health ticks in a row that shouldSkipAsSleep() ignored. It is reset on every real
     * check and on every watcher start.
     */
    private var healthWatcherConsecutiveSleepSkips = 0

    // In-memory only: a service restart starts the whole reconnect logic over.
    private var reconnectCycleCount = 0
    /**
     * Set after every connect result and every reconnect or switch attempt, whether it succeeded
     * or not. handleDeadConnection() measures the cooldown from it.
     * attemptNetworkChangeReconnect() reads an unchanged value as meaning its attempt was skipped.
     */
    @Volatile
    private var lastReconnectCompletedAtMs = 0L
    /**
     * Held for a whole reconnect cycle, backoff included. handleDeadConnection() calls from both
     * watchers and from network changes, and user-confirmed switches, therefore run one at a time.
     */
    private val reconnectMutex = Mutex()

    /**
     * Passed to engine.start() again on every restart so a reconnect keeps the grace-mode
     * restriction. It also turns the traffic check off.
     */
    private var connectedGraceMode = false

    // True when the session was started while no specific server was pinned
    // (Auto-select); only then may a dead server be swapped automatically.
    private var connectedViaAutoSelect = false

    // Server-failover state: when the last automatic switch happened and a
    // per-server cooldown so a server that just failed isn't picked again.
    private val serverCooldownUntilEpochMs = mutableMapOf<String, Long>()
    /**
     * Null until the first automatic switch in this session. connect() resets it, so the minimum
     * interval between switches starts over with each new connection.
     */
    private var lastFailoverSwitchAtEpochMs: Long? = null

    // A dead-connection event arriving this soon after a finished reconnect is skipped.
    private val networkReconnectCooldownMs = 5_000L

    // physicalNetworkCallback tracks the real (non-VPN) networks and keeps
    // setUnderlyingNetworks() up to date; a change of the preferred one
    // triggers a verified reconnect. defaultNetworkCallback only watches the
    // default network.
    private var physicalNetworkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Registered alongside the physical callback. It only logs the default network coming and
     * going and feeds no decision.
     */
    private var defaultNetworkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Written from the ConnectivityManager callback thread and cleared from disconnect() and
     * onDestroy() on other threads, hence the synchronized wrapper.
     */
    private val physicalNetworks: MutableSet<Network> =
        Collections.synchronizedSet(mutableSetOf())

    /**
     * The top of the sorted physical network list at the last update. Each callback compares
     * against it to detect a change of the preferred network.
     */
    @Volatile
    private var currentPreferredNetwork: Network? = null

    /**
     * Pending debounce for a network-change reconnect. It is replaced on each change and cancelled
     * in connect() and when the callbacks are unregistered.
     */
    @Volatile
    private var networkChangeDebounceJob: Job? = null

    /**
     * ACTION_SCREEN_ON is only delivered to receivers registered at runtime. That is why this
     * receiver is registered in onCreate() and removed in onDestroy().
     */
    private val screenOnReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Safety net only -- the alarm scheduled in armAdsSessionLimit() is
            // the main deadline mechanism.
            checkAdsSessionDeadline()
        }
    }

    /**
     * Wraps the base context in the locale the app stores, so getString() for notification texts
     * and channel names uses that locale rather than the system one.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLocale.wrap(newBase, LocalePrefs.get(newBase)))
    }

    /**
     * Runs once per service instance. adsSessionLifecycleObserver is a property initialized during
     * construction, so it already exists here even though it is declared below.
     * RECEIVER_NOT_EXPORTED keeps other apps from sending to the receiver.
     */
    override fun onCreate() {
        super.onCreate()
        ContextCompat.registerReceiver(
            this,
            screenOnReceiver,
            IntentFilter(Intent.ACTION_SCREEN_ON),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Re-checks the ads session deadline whenever the app comes to the foreground.
        ProcessLifecycleOwner.get().lifecycle.addObserver(adsSessionLifecycleObserver)
    }

    /**
     * Fires on the process-wide ON_START, when the first of the app's activities becomes visible.
     * With no ads session or no connect time, the check returns immediately.
     */
    private val adsSessionLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            checkAdsSessionDeadline()
        }
    }

    /**
     * Runs on the main thread and only dispatches; the work happens in coroutines. A null, missing
     * or unknown action does nothing, and so does CONNECT or SWITCH without a server id. The debug
     * actions are ignored in release builds. START_NOT_STICKY means a killed service isn't
     * recreated with a null intent, so the session stays down until it is started again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> intent.getStringExtra(EXTRA_SERVER_ID)?.let { connect(it) }
            ACTION_DISCONNECT -> disconnect()
            ACTION_DEBUG_CRASH_ENGINE -> if (BuildConfig.DEBUG) debugCrashEngine()
            ACTION_AD_GATE_SESSION_LIMIT -> onAdsSessionLimitReached()
            ACTION_SWITCH_TO_SERVER -> intent.getStringExtra(EXTRA_SERVER_ID)?.let(::switchToSuggestedServer)
            ACTION_DEBUG_TRIGGER_AD_GATE -> if (BuildConfig.DEBUG) debugTriggerAdGate()
        }
        return START_NOT_STICKY
    }

    /**
     * Returns early only when this same server is already CONNECTED or RECONNECTING. Any other
     * request, including a different server, resets all per-session state synchronously before
     * launching. The watchers are cancelled first so they don't mistake the engine stop below for
     * a death. The service enters the foreground before any suspending work starts.
     */
    private fun connect(serverId: String, force: Boolean = false) {
        val status = VpnConnectionState.status.value
        if (!force && (status == ConnectionStatus.CONNECTED || status == ConnectionStatus.RECONNECTING)) {
            if (connectedServer?.id == serverId) return
        }
        job?.cancel()
        healthJob?.cancel()
        trafficCheckJob?.cancel()
        cancelAdsSessionLimitAlarm()
        reconnectCycleCount = 0
        serverCooldownUntilEpochMs.clear()
        lastFailoverSwitchAtEpochMs = null
        currentPreferredNetwork = null
        networkChangeDebounceJob?.cancel()
        VpnConnectionState.setSuggestedFailoverServer(null)
        VpnConnectionState.setAdGateActive(false)
        dismissAdGateNotification()
        VpnConnectionState.update(ConnectionStatus.CONNECTING, serverId)
        startForegroundWithNotification(connected = false)
        // The whole sequence runs in this coroutine. Cancelling job stops it at its next
        // suspension point, for example a repository read or the ad delay.
        job = scope.launch {
            // A previous engine/tunnel is still around: tear it down first
            // rather than starting a second engine on top of it.
            if (tunFd != null || connectedServer != null) {
                runCatching { engine.stop() }
                runCatching { tunFd?.close() }
                tunFd = null
                connectedServer = null
                connectedSettings = null
                connectedGraceMode = false
            }
            val settings = settingsRepository.settingsFlow.first()
            val servers = serverRepository.serversFlow.first()
            // The server list is read fresh, so a server deleted since the intent was built ends
            // in the not-found branch below.
            val server = servers.firstOrNull { it.id == serverId }
            val selectedServerId = serverRepository.selectedServerIdFlow.first()
            // A missing selection counts as Auto-select, the same as AutoServer.ID.
            // handleDeadConnection() reads this flag to choose between automatic failover and a
            // suggestion to the user.
            connectedViaAutoSelect = selectedServerId == null ||
                selectedServerId == AutoServer.ID
            // An unknown id stops the service. No tunnel has been built yet at this point.
            if (server == null) {
                AppLogger.log("Connect failed: server $serverId not found")
                VpnConnectionState.update(ConnectionStatus.DISCONNECTED)
                SystemUiUpdater.notify(this@TunnelVpnService)
                stopSelf()
                return@launch
            }
            // A cached "Telegram required" state is refreshed once before it
            // is allowed to block the connection.
            var accountStatus = accountRepository.cachedStatusFlow.first()
            if (accountStatus?.state == AccountState.TELEGRAM_REQUIRED) {
                // The hardware id may be null if the settings lookup failed; it is passed to
                // refresh() as it is.
                accountRepository.refresh(getAndroidHwid())
                accountStatus = accountRepository.cachedStatusFlow.first()
            }
            // A null status (nothing cached) means neither grace mode nor ads, so the connection
            // proceeds as a normal one.
            val graceMode = accountStatus?.state == AccountState.GRACE
            val adsRequired = accountStatus?.adsRequired == true
            if (accountStatus?.state == AccountState.TELEGRAM_REQUIRED) {
                AppLogger.log("Connect failed: Telegram link required (pilot)")
                VpnConnectionState.update(ConnectionStatus.DISCONNECTED)
                SystemUiUpdater.notify(this@TunnelVpnService)
                stopSelf()
                return@launch
            }
            // Placeholder for a pre-connect ad: a fixed wait with the ad gate shown.
            if (adsRequired) {
                AppLogger.log("Ads phase: showing pre-connect ad placeholder")
                val appInForeground = isAppInForeground()
                if (appInForeground) {
                    VpnConnectionState.setAdGateActive(true)
                } else {
                    // The app isn't visible, so the gate is surfaced through a notification.
                    postAdGateNotification()
                    VpnConnectionState.setAdGateActive(true)
                }
                delay(3_000)
                VpnConnectionState.setAdGateActive(false)
                dismissAdGateNotification()
            }
            val result = runCatching {
                // Proxy-only mode runs the engine without a tun interface.
                val fd = if (settings.serviceMode == ServiceMode.PROXY_ONLY) {
                    null
                } else {
                    establishTun(server, settings)
                        ?: error("VPN permission not granted")
                }
                // Stored before engine.start() so the failure branch can close the tun if the
                // start throws.
                tunFd = fd
                engine.start(fd, server, settings, graceMode)
            }
            // connectedServer and connectedSettings are set before the watchers and network
            // callbacks start, because all of them skip or return while these are null.
            // lastReconnectCompletedAtMs starts the 5,000 ms cooldown, so network events right
            // after connecting don't trigger a reconnect.
            result.onSuccess {
                AppLogger.log(
                    if (graceMode) {
                        "Connected to ${server.remark} (grace mode -- whitelist only)"
                    } else {
                        "Connected to ${server.remark}"
                    },
                )
                connectedServer = server
                connectedSettings = settings
                connectedGraceMode = graceMode
                lastReconnectCompletedAtMs = System.currentTimeMillis()
                VpnConnectionState.update(
                    ConnectionStatus.CONNECTED,
                    serverId,
                    adsRequired,
                    settings.killSwitchEnabled,
                )
                startForegroundWithNotification(connected = true)
                startHealthWatcher()
                startTrafficHealthWatcher()
                // The session limit is armed only for ads-phase sessions. connect() cancelled any
                // earlier alarm before launching.
                if (adsRequired) armAdsSessionLimit()
                // Registers the callbacks only if they aren't already registered. onAvailable then
                // reports the networks already present, and the first preferred network is taken
                // without a reconnect.
                registerNetworkCallback()
                SystemUiUpdater.notify(this@TunnelVpnService)
            }.onFailure { error ->
                // A failed attempt also starts the reconnect cooldown.
                lastReconnectCompletedAtMs = System.currentTimeMillis()
                AppLogger.log("Connect failed: ${error::class.simpleName}: ${error.message}")
                // connectedServer was never set for this attempt, so no watcher or network
                // callback is running for it. Only the engine and the tun need closing.
                runCatching { engine.stop() }
                runCatching { tunFd?.close() }
                tunFd = null
                VpnConnectionState.update(ConnectionStatus.DISCONNECTED)
                SystemUiUpdater.notify(this@TunnelVpnService)
                stopSelf()
            }
        }
    }

    /**
     * Engine-health watcher: the engine can exit on its own, and polling
     * isRunning() is the only signal for that. A dead engine goes through
     * the same reconnect path as a dead connection.
     */
    private fun startHealthWatcher() {
        // Cancelling the old job first keeps two health loops from running after repeated
        // connects.
        healthJob?.cancel()
        healthWatcherConsecutiveSleepSkips = 0
        healthJob = scope.launch {
            val checkIntervalMs = 5_000L
            while (isActive) {
                val before = System.currentTimeMillis()
                delay(checkIntervalMs)
                // Example: a 5,000 ms delay that actually took 20,000 ms exceeds 5,000 × 3 =
                // 15,000 and goes to the sleep-skip logic; a gap of 6,000 ms is a normal tick.
                val gapMs = System.currentTimeMillis() - before
                if (shouldSkipAsSleep(checkIntervalMs, gapMs, healthWatcherConsecutiveSleepSkips, "Engine health check")) {
                    healthWatcherConsecutiveSleepSkips++
                    continue
                }
                healthWatcherConsecutiveSleepSkips = 0
                // Ticks do nothing while not connected, and in VPN mode also while the tun is
                // missing.
                val server = connectedServer ?: continue
                val settings = connectedSettings ?: continue
                if (settings.serviceMode == ServiceMode.VPN && tunFd == null) continue
                if (engine.isRunning()) continue
                // handleDeadConnection() returns true only after disconnect() in proxy-only mode,
                // which ends the loop. A false result means reconnected, skipped by the cooldown,
                // or a failed cycle; polling continues and a still-dead engine leads to the next
                // cycle.
                if (handleDeadConnection(server, settings, "Engine died unexpectedly")) return@launch
            }
        }
    }

    /**
     * Traffic-level liveness check: the engine can be running while its
     * outbound path is dead, so this periodically probes real traffic. After
     * a failed probe the next one follows after the shorter retry interval.
     */
    private fun startTrafficHealthWatcher() {
        // All streak and skip counters are reset so a new session doesn't inherit failures from
        // the previous one.
        trafficCheckJob?.cancel()
        trafficCheckConsecutiveFailures = 0
        trafficCheckStreakStartDownBytes = 0L
        trafficCheckConsecutiveSleepSkips = 0
        trafficCheckJob = scope.launch {
            while (isActive) {
                // Example with the defaults: healthy checks run every 60,000 ms. After a first
                // failure the next probes run every 20,000 ms until a success, a sleep skip, or
                // the threshold of 3 resets the counter.
                val checkIntervalMs = if (trafficCheckConsecutiveFailures == 0) {
                    TRAFFIC_CHECK_INTERVAL_MS
                } else {
                    TRAFFIC_CHECK_RETRY_INTERVAL_MS
                }
                val before = System.currentTimeMillis()
                delay(checkIntervalMs)
                val gapMs = System.currentTimeMillis() - before
                if (shouldSkipAsSleep(checkIntervalMs, gapMs, trafficCheckConsecutiveSleepSkips, "Traffic check")) {
                    trafficCheckConsecutiveSleepSkips++
                    trafficCheckConsecutiveFailures = 0
                    continue
                }
                trafficCheckConsecutiveSleepSkips = 0
                // The attempt returns handleDeadConnection()'s result, so the loop ends only when
                // the service disconnected.
                if (performTrafficCheckAttempt()) return@launch
            }
        }
    }

    /**
     * Traffic loop started by startTrafficHealthWatcher(); connect(), disconnect() and onDestroy()
     * cancel it.
     */
    private var trafficCheckJob: Job? = null

    // Keeps traffic checks from running concurrently.
    private val trafficCheckMutex = Mutex()
    /**
     * Failed probes in the current streak. It selects the retry interval in the watcher and is
     * reset on success, on a sleep skip, on reaching the threshold and on each watcher start.
     */
    private var trafficCheckConsecutiveFailures = 0
    // Engine proxy-down byte counter taken when the current failure streak
    // started; a streak only counts as a dead connection if this didn't grow.
    private var trafficCheckStreakStartDownBytes = 0L
    private var trafficCheckConsecutiveSleepSkips = 0
    // Successful checks are logged at most once per PERIODIC_SUCCESS_LOG_INTERVAL_MS.
    private var lastPeriodicSuccessLogAtMs = 0L

    /**
     * Returns true only when handleDeadConnection() disconnected the service. The mutex stays held
     * through the probe and through any reconnect it triggers.
     */
    private suspend fun performTrafficCheckAttempt(): Boolean = trafficCheckMutex.withLock {
        val server = connectedServer ?: return false
        val settings = connectedSettings ?: return false
        // Grace mode carries no real user traffic, so a traffic check means nothing there.
        if (connectedGraceMode) return false
        val checkStartedAt = System.currentTimeMillis()
        // Sampled before the probe. If this attempt turns out to be the first failure of a streak,
        // this value becomes the streak's baseline.
        val checkDownBytesAtStart = engine.trafficStats().proxyDownBytes
        // VPN mode probes through the tunnel itself; proxy-only mode has no tunnel.
        val outcome = if (settings.serviceMode == ServiceMode.VPN) {
            probeThroughTunnel(settings.pingTestUrl, TRAFFIC_CHECK_TIMEOUT_SEC * 1000L)
        } else {
            probeServerDetailed(server, settings)
        }
        val checkElapsedMs = System.currentTimeMillis() - checkStartedAt
        // A success is logged only when it ends a streak or when the last success log is at least
        // 300,000 ms old; otherwise it is silent.
        if (outcome?.delayMs != null) {
            val nowMs = System.currentTimeMillis()
            if (trafficCheckConsecutiveFailures > 0) {
                AppLogger.log(
                    "Traffic check: recovered after $trafficCheckConsecutiveFailures failed " +
                        "attempt(s), ${outcome.delayMs}ms this time",
                )
                lastPeriodicSuccessLogAtMs = nowMs
            } else if (nowMs - lastPeriodicSuccessLogAtMs >= PERIODIC_SUCCESS_LOG_INTERVAL_MS) {
                AppLogger.log("Traffic check: ok, ${outcome.delayMs}ms")
                lastPeriodicSuccessLogAtMs = nowMs
            }
            trafficCheckConsecutiveFailures = 0
            return false
        }
        val isFirstFailureInStreak = trafficCheckConsecutiveFailures == 0
        if (isFirstFailureInStreak) {
            trafficCheckStreakStartDownBytes = checkDownBytesAtStart
        }
        trafficCheckConsecutiveFailures++
        val failureReason = outcome?.error ?: "no response within ${TRAFFIC_CHECK_TIMEOUT_SEC}s (Kotlin-level timeout -- native call never returned)"
        val downBytesNow = engine.trafficStats().proxyDownBytes
        // Plain TCP reachability of the server, logged to tell a blocked
        // protocol apart from an unreachable host.
        val tcpReachable = probeTcpConnect(server.address, server.port)
        AppLogger.log(
            "Traffic check failed ($trafficCheckConsecutiveFailures/$TRAFFIC_CHECK_FAILURE_THRESHOLD): $failureReason " +
                "-- attempt took ${checkElapsedMs}ms, proxy down +" +
                "${downBytesNow - trafficCheckStreakStartDownBytes}B since this streak started -- " +
                tcpReachable,
        )
        // Example: a baseline of 10,000 B at the first failure and 10,000 B after the third means
        // no growth, and the policy is asked whether to disconnect. A reading of 10,500 B means
        // the tunnel moved data, and the streak is dropped below.
        if (trafficCheckConsecutiveFailures >= TRAFFIC_CHECK_FAILURE_THRESHOLD) {
            if (TrafficCheckPolicy.shouldDisconnect(
                    trafficCheckConsecutiveFailures,
                    TRAFFIC_CHECK_FAILURE_THRESHOLD,
                    trafficCheckStreakStartDownBytes,
                    downBytesNow,
                )
            ) {
                val trigger = "Traffic check: $trafficCheckConsecutiveFailures consecutive failed probes " +
                    "AND no growth in the engine's own proxy down bytes -- no real traffic " +
                    "through ${settings.pingTestUrl} despite a healthy engine"
                // Reset before the reconnect so the streak after it counts from zero.
                trafficCheckConsecutiveFailures = 0
                return handleDeadConnection(server, settings, trigger)
            }
            AppLogger.log(
                "Traffic check: $trafficCheckConsecutiveFailures consecutive probe failures, " +
                    "but the working tunnel's own proxy-down counter grew by " +
                    "${downBytesNow - trafficCheckStreakStartDownBytes}B across the streak " +
                    "-- treating as a probe-only failure, not a dead connection",
            )
            // The tunnel is carrying traffic, so the streak is reset instead of escalating.
            trafficCheckConsecutiveFailures = 0
        }
        false
    }

    /**
     * Debounces preferred-network changes before forcing a verified reconnect.
     */
    private fun scheduleNetworkChangeReconnect(reason: String) {
        // Does nothing when not connected. Each call replaces the pending job, so a burst of
        // changes within 2,500 ms produces one attempt, timed from the last change and carrying
        // its reason.
        if (connectedServer == null) return
        networkChangeDebounceJob?.cancel()
        networkChangeDebounceJob = scope.launch {
            delay(NETWORK_CHANGE_DEBOUNCE_MS)
            attemptNetworkChangeReconnect(reason, isRetryAfterCooldown = false)
        }
    }

    /**
     * Forces a reconnect through handleDeadConnection() after a network
     * change. If that call was skipped because of the reconnect cooldown,
     * it is retried once after the cooldown ends.
     */
    private suspend fun attemptNetworkChangeReconnect(reason: String, isRetryAfterCooldown: Boolean) {
        // Example: a reconnect finished 3,000 ms ago, so this attempt is skipped. The remaining
        // cooldown is 5,000 − 3,000 = 2,000 ms, and the retry runs after 2,200 ms. The
        // isRetryAfterCooldown flag allows exactly one retry.
        val server = connectedServer ?: return
        val settings = connectedSettings ?: return
        val completedAtBeforeAttempt = lastReconnectCompletedAtMs
        handleDeadConnection(
            server,
            settings,
            "Preferred physical network changed ($reason) -- forcing a reconnect to confirm the tunnel survived it",
        )
        // An unchanged completion time means the attempt was skipped.
        if (lastReconnectCompletedAtMs != completedAtBeforeAttempt || isRetryAfterCooldown) return
        val remainingCooldownMs = networkReconnectCooldownMs -
            (System.currentTimeMillis() - lastReconnectCompletedAtMs)
        delay(remainingCooldownMs.coerceAtLeast(0) + COOLDOWN_SKIP_RETRY_SLACK_MS)
        attemptNetworkChangeReconnect(reason, isRetryAfterCooldown = true)
    }

    /**
     * Pings the server through PingTester (used in proxy-only mode), with a
     * hard cap a little above the ping's own timeout.
     */
    private suspend fun probeServerDetailed(
        server: ServerConfig,
        settings: AppSettings,
    ): PingTester.PingOutcome? = withTimeoutOrNull(17_000L) {
        // One server is pinged with the 12-second test timeout. Any exception becomes null, as
        // does hitting the 17,000 ms cap.
        runCatching {
            val outcomes = PingTester.pingServersDetailed(
                this@TunnelVpnService,
                listOf(server),
                settings.pingTestUrl,
                TRAFFIC_CHECK_TIMEOUT_SEC,
            )
            outcomes[server.id]
        }.getOrNull()
    }

    /**
     * HTTP HEAD through the live tunnel. An UnknownHostException is retried
     * once after a short delay, since DNS may not be ready through the
     * tunnel yet; any other failure is reported as-is.
     */
    private suspend fun probeThroughTunnel(url: String, timeoutMs: Long): PingTester.PingOutcome =
        withContext(Dispatchers.IO) {
            // The delay is counted from before the first attempt, so a DNS retry adds its 1,000 ms
            // wait to the reported delayMs. A failure without a message reports the exception's
            // class name instead.
            val startedAtMs = System.currentTimeMillis()
            var failure = runCatching { probeThroughTunnelOnce(url, timeoutMs) }.exceptionOrNull()
            if (failure != null && isUnknownHostException(failure)) {
                delay(DNS_NOT_READY_RETRY_DELAY_MS)
                failure = runCatching { probeThroughTunnelOnce(url, timeoutMs) }.exceptionOrNull()
            }
            if (failure == null) {
                PingTester.PingOutcome(System.currentTimeMillis() - startedAtMs, null)
            } else {
                PingTester.PingOutcome(null, failure.message ?: failure::class.simpleName)
            }
        }

    /**
     * Runs one HEAD request on a daemon thread with a hard deadline, since
     * the connection's own timeouts don't guarantee the call returns.
     */
    private fun probeThroughTunnelOnce(url: String, timeoutMs: Long): Int =
        callWithHardTimeout(livenessProbeExecutor, timeoutMs + TUNNEL_PROBE_TIMEOUT_SLACK_MS) {
            // Example: timeoutMs 12,000 gives connect and read timeouts of 12,000 ms each and a
            // hard deadline of 14,000 ms. The status code isn't checked: any HTTP response counts
            // as success, and only an exception counts as failure.
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "HEAD"
            connection.connectTimeout = timeoutMs.toInt()
            connection.readTimeout = timeoutMs.toInt()
            try {
                connection.responseCode
            } finally {
                connection.disconnect()
            }
        }

    /**
     * A cached pool of daemon threads. A probe that outlives its deadline keeps its thread while
     * new probes get new threads, and these threads don't keep the process's JVM from exiting.
     */
    private val livenessProbeExecutor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "TunnelLivenessProbe").apply { isDaemon = true }
    }

    /**
     * The exception may reach here wrapped, so the whole cause chain is searched for an
     * UnknownHostException.
     */
    private fun isUnknownHostException(error: Throwable): Boolean =
        generateSequence(error) { it.cause }.any { it is UnknownHostException }

    /**
     * Never throws; returns a sentence ready for the log. The socket is closed on both success and
     * failure, and the connect timeout is 5,000 ms.
     */
    private suspend fun probeTcpConnect(host: String, port: Int): String =
        withContext(Dispatchers.IO) {
            val startedAt = System.currentTimeMillis()
            runCatching {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(host, port), TCP_PRECHECK_TIMEOUT_MS)
                }
            }.fold(
                onSuccess = { "TCP connect to server ok in ${System.currentTimeMillis() - startedAt}ms" },
                onFailure = { "TCP connect to server failed: ${it::class.simpleName}: ${it.message}" },
            )
        }

    /**
     * Whether the active network is validated; waited on after a suspected
     * wake from sleep.
     */
    private fun isNetworkValidated(): Boolean {
        // A missing ConnectivityManager or missing capabilities counts as not validated, so the
        // sleep wait keeps polling until its deadline.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Decides whether a watcher tick that took far longer than expected
     * should be ignored as a wake from sleep. After
     * [MAX_CONSECUTIVE_SLEEP_SKIPS] skips in a row a real check runs anyway.
     * On a skip, waits a bounded time for the network to be validated.
     *
     * @return true if the tick's result should be ignored.
     */
    private suspend fun shouldSkipAsSleep(
        expectedDelayMs: Long,
        actualGapMs: Long,
        consecutiveSkips: Int,
        watcherName: String,
    ): Boolean {
        // Example: with the 60,000 ms traffic interval, a 200,000 ms gap exceeds 180,000 and is a
        // skip candidate, while 150,000 ms runs a normal check.
        if (actualGapMs <= expectedDelayMs * SLEEP_GAP_MULTIPLIER) return false
        if (!SleepSkipPolicy.shouldSkip(consecutiveSkips, MAX_CONSECUTIVE_SLEEP_SKIPS)) {
            AppLogger.log(
                "$watcherName: tick took ${actualGapMs}ms (sleep-gap-like) but already skipped " +
                    "$consecutiveSkips time(s) in a row -- running a real check anyway",
            )
            return false
        }
        AppLogger.log(
            "$watcherName: tick took ${actualGapMs}ms instead of the expected ${expectedDelayMs}ms " +
                "-- treating as the device waking from sleep, not a real result; waiting for the network",
        )
        // Polls every 1,000 ms for at most 15,000 ms and returns true even if the network never
        // validates; the tick is skipped either way.
        val deadline = System.currentTimeMillis() + NETWORK_READY_WAIT_TIMEOUT_MS
        while (!isNetworkValidated() && System.currentTimeMillis() < deadline) {
            delay(DNS_NOT_READY_RETRY_DELAY_MS)
        }
        return true
    }

    /**
     * Shared reaction to a dead connection. Proxy-only mode simply
     * disconnects; VPN mode restarts the engine and verifies it, and after
     * enough failed cycles either fails over (Auto-select) or offers a
     * server to switch to.
     *
     * @return true if the service disconnected.
     */
    private suspend fun handleDeadConnection(
        server: ServerConfig,
        settings: AppSettings,
        trigger: String,
    ): Boolean {
        // Proxy-only mode disconnects outside the mutex and without the cooldown check, and this
        // is the only path that returns true.
        if (settings.serviceMode != ServiceMode.VPN) {
            AppLogger.log(trigger)
            AppLogger.log("Proxy-only mode has no tunnel to hold -- disconnecting")
            disconnect()
            return true
        }
        // The return inside withLock exits the whole function and still releases the lock.
        reconnectMutex.withLock {
            // Example: a reconnect finished at time T. A trigger at T + 4,000 ms is skipped, and
            // one at T + 5,000 ms runs.
            if (System.currentTimeMillis() - lastReconnectCompletedAtMs < networkReconnectCooldownMs) {
                AppLogger.log("$trigger -- within cooldown of a just-completed reconnect, skipping")
                return false
            }
            AppLogger.log(trigger)
            AppLogger.log(
                if (settings.killSwitchEnabled) {
                    "Kill Switch: blocking traffic, attempting to reconnect"
                } else {
                    "Kill Switch is off: passing traffic through unprotected while reconnecting"
                },
            )
            VpnConnectionState.update(
                ConnectionStatus.RECONNECTING,
                killSwitchActive = settings.killSwitchEnabled,
            )
            startForegroundWithNotification(
                connected = false,
                reconnecting = true,
                killSwitchEnabled = settings.killSwitchEnabled,
            )
            SystemUiUpdater.notify(this@TunnelVpnService)
            // The counter spans calls: a failed cycle leaves it raised, and only a verified
            // reconnect, connect() or a verified user switch sets it back to 0. From the third
            // failed cycle in a row, the server goes on a 600,000 ms cooldown and failover or a
            // suggestion follows.
            val cycle = reconnectCycleCount + 1
            reconnectCycleCount = cycle
            var target = server
            var verified = restartEngineAndVerify(target, settings, cycle)
            if (!verified && cycle >= 3) {
                serverCooldownUntilEpochMs[target.id] =
                    System.currentTimeMillis() + SERVER_FAILOVER_COOLDOWN_MS
                if (connectedViaAutoSelect) {
                    considerFailover(target, settings, cycle)?.let { (nextServer, nextVerified) ->
                        target = nextServer
                        verified = nextVerified
                    }
                } else {
                    offerManualFailoverSuggestion(target)
                }
            }
            lastReconnectCompletedAtMs = System.currentTimeMillis()
            // CONNECTED returns immediately with no backoff. SERVER_UNREACHABLE updates the state
            // and the notification. Any other status leaves the RECONNECTING state set above, and
            // the next trigger runs another cycle.
            when (ReconnectCyclePolicy.statusForCycle(cycle, verified)) {
                ConnectionStatus.CONNECTED -> {
                    AppLogger.log(
                        if (target.id == server.id) {
                            "Reconnected and verified (cycle $cycle)"
                        } else {
                            "Auto-select: switched from ${server.remark} to ${target.remark} and verified (cycle $cycle)"
                        },
                    )
                    reconnectCycleCount = 0
                    connectedServer = target
                    VpnConnectionState.update(
                        ConnectionStatus.CONNECTED,
                        target.id,
                        killSwitchActive = settings.killSwitchEnabled,
                    )
                    VpnConnectionState.setSuggestedFailoverServer(null)
                    startForegroundWithNotification(connected = true)
                    SystemUiUpdater.notify(this@TunnelVpnService)
                    return false
                }
                ConnectionStatus.SERVER_UNREACHABLE -> {
                    AppLogger.log("$cycle reconnect cycles without a verified connection -- reporting the server as unreachable")
                    VpnConnectionState.update(
                        ConnectionStatus.SERVER_UNREACHABLE,
                        killSwitchActive = settings.killSwitchEnabled,
                    )
                    startForegroundWithNotification(connected = false, unreachable = true)
                }
                else -> Unit
            }
            SystemUiUpdater.notify(this@TunnelVpnService)
            val backoffMs = ReconnectCyclePolicy.backoffMsForCycle(cycle)
            AppLogger.log("Waiting ${backoffMs}ms before the next reconnect cycle")
            // The backoff runs while reconnectMutex is still held, so other triggers and user
            // switches wait for it. The cooldown timestamp was set before the backoff began.
            delay(backoffMs)
        }
        return false
    }

    /**
     * Restarts the engine on [target] (rebuilding the tun unless the kill
     * switch keeps the existing one) and verifies traffic through the tunnel.
     */
    private suspend fun restartEngineAndVerify(
        target: ServerConfig,
        settings: AppSettings,
        cycle: Int,
    ): Boolean {
        val startedAt = System.currentTimeMillis()
        AppLogger.log("Reconnect attempt starting (cycle $cycle) for ${target.remark}")
        // restarted is null when stopping and starting together exceed 10,000 ms, false when start
        // threw (a missing VPN permission included), and true otherwise. Only true goes on to the
        // probe.
        val restarted = withTimeoutOrNull(ENGINE_RESTART_TIMEOUT_MS) {
            runCatching { engine.stop() }
            runCatching {
                // With the kill switch on, the existing tun stays up so no
                // traffic leaks while the engine restarts.
                val fd = if (settings.killSwitchEnabled) {
                    tunFd
                } else {
                    // Without the kill switch the old tun is closed before the new one is built.
                    // That gap is the pass-through window the RECONNECTING log line refers to.
                    runCatching { tunFd?.close() }
                    tunFd = null
                    establishTun(target, settings)
                        ?: error("VPN permission not granted")
                }
                tunFd = fd
                engine.start(fd, target, settings, connectedGraceMode)
            }.isSuccess
        }
        if (restarted != true) {
            AppLogger.log(
                "Reconnect attempt failed (cycle $cycle) for ${target.remark} after " +
                    "${System.currentTimeMillis() - startedAt}ms, engine did not restart",
            )
            return false
        }
        // Uses the same tunnel probe and 12,000 ms timeout as the traffic check, so a verified
        // restart means real traffic went through.
        val outcome = probeThroughTunnel(settings.pingTestUrl, TRAFFIC_CHECK_TIMEOUT_SEC * 1000L)
        val elapsedMs = System.currentTimeMillis() - startedAt
        if (outcome.delayMs != null) {
            AppLogger.log("Reconnect attempt verified (cycle $cycle) for ${target.remark} in ${elapsedMs}ms")
            return true
        }
        // The TCP result is only logged, to tell an unreachable host apart from a blocked
        // protocol; it doesn't change the returned value.
        val tcpReachable = probeTcpConnect(target.address, target.port)
        AppLogger.log(
            "Reconnect verification failed (cycle $cycle) for ${target.remark} after ${elapsedMs}ms: " +
                "${outcome.error ?: "no response within 12s"} -- $tcpReachable",
        )
        return false
    }

    /**
     * Auto-select failover: if a switch is allowed right now, tries the next
     * candidate server and reports it together with whether it verified.
     */
    private suspend fun considerFailover(
        currentTarget: ServerConfig,
        settings: AppSettings,
        cycle: Int,
    ): Pair<ServerConfig, Boolean>? {
        // Returns null when the last switch was under 300,000 ms ago, when no candidate is
        // offered, or when the candidate id is gone from the list; the caller then keeps its own
        // target and failed result. The switch time is recorded before the attempt, so a failed
        // switch also counts toward the interval.
        val now = System.currentTimeMillis()
        if (!ServerFailoverPolicy.canSwitchNow(
                lastFailoverSwitchAtEpochMs,
                now,
                SERVER_FAILOVER_MIN_SWITCH_INTERVAL_MS,
            )
        ) return null
        val allServers = serverRepository.serversFlow.first()
        val nextId = ServerFailoverPolicy.nextCandidate(
            allServers.map { it.id },
            currentTarget.id,
            serverCooldownUntilEpochMs,
            now,
        ) ?: return null
        val nextServer = allServers.firstOrNull { it.id == nextId } ?: return null
        lastFailoverSwitchAtEpochMs = now
        AppLogger.log("Auto-select: trying ${nextServer.remark} instead of ${currentTarget.remark} (cycle $cycle)")
        val verified = restartEngineAndVerify(nextServer, settings, cycle)
        if (!verified) {
            // The tried server failed too, so it goes on cooldown as well.
            serverCooldownUntilEpochMs[nextServer.id] = now + SERVER_FAILOVER_COOLDOWN_MS
        }
        // The caller changes connectedServer to this server only when the cycle's status comes out
        // CONNECTED.
        return nextServer to verified
    }

    /**
     * Manual counterpart to considerFailover(): picks a candidate the same
     * way but only publishes it as a suggestion for the user to confirm.
     */
    private suspend fun offerManualFailoverSuggestion(currentTarget: ServerConfig) {
        val now = System.currentTimeMillis()
        val allServers = serverRepository.serversFlow.first()
        // Gets the same cooldown map, which already includes the server the caller just put on
        // cooldown. A null result clears any earlier suggestion.
        val nextId = ServerFailoverPolicy.nextCandidate(
            allServers.map { it.id },
            currentTarget.id,
            serverCooldownUntilEpochMs,
            now,
        )
        VpnConnectionState.setSuggestedFailoverServer(nextId)
    }

    /**
     * Applies a user-confirmed switch to [serverId]; a failed switch puts
     * that server on cooldown and reports it unreachable.
     */
    private fun switchToSuggestedServer(serverId: String) {
        // Called from onStartCommand on the main thread. The reconnect itself runs in a coroutine
        // so the main thread never waits for reconnectMutex.
        if (connectedServer == null) {
            AppLogger.log("Switch-to-server requested ($serverId) but the service isn't connected -- ignoring")
            return
        }
        scope.launch {
            val settings = connectedSettings ?: return@launch
            reconnectMutex.withLock {
                // Re-read inside the lock: another reconnect may have changed it meanwhile.
                val actuallyCurrent = connectedServer ?: return@launch
                val allServers = serverRepository.serversFlow.first()
                val target = allServers.firstOrNull { it.id == serverId } ?: run {
                    AppLogger.log("Switch-to-server requested ($serverId) but that server no longer exists -- ignoring")
                    return@launch
                }
                AppLogger.log("User-confirmed switch: ${actuallyCurrent.remark} -> ${target.remark}")
                VpnConnectionState.update(
                    ConnectionStatus.RECONNECTING,
                    killSwitchActive = settings.killSwitchEnabled,
                )
                startForegroundWithNotification(
                    connected = false,
                    reconnecting = true,
                    killSwitchEnabled = settings.killSwitchEnabled,
                )
                SystemUiUpdater.notify(this@TunnelVpnService)
                // The current cycle count is reused only as a log label; a user switch doesn't add
                // a reconnect cycle.
                val cycle = reconnectCycleCount
                val verified = restartEngineAndVerify(target, settings, cycle)
                lastReconnectCompletedAtMs = System.currentTimeMillis()
                if (verified) {
                    reconnectCycleCount = 0
                    connectedServer = target
                    VpnConnectionState.update(
                        ConnectionStatus.CONNECTED,
                        target.id,
                        killSwitchActive = settings.killSwitchEnabled,
                    )
                    VpnConnectionState.setSuggestedFailoverServer(null)
                    startForegroundWithNotification(connected = true)
                } else {
                    // A failed switch puts the chosen server on the 600,000 ms cooldown and
                    // reports SERVER_UNREACHABLE, and the watchers keep running.
                    serverCooldownUntilEpochMs[target.id] =
                        System.currentTimeMillis() + SERVER_FAILOVER_COOLDOWN_MS
                    VpnConnectionState.update(
                        ConnectionStatus.SERVER_UNREACHABLE,
                        killSwitchActive = settings.killSwitchEnabled,
                    )
                    startForegroundWithNotification(connected = false, unreachable = true)
                }
                SystemUiUpdater.notify(this@TunnelVpnService)
            }
        }
    }

    /**
     * Schedules an alarm for the two-hour ads-phase session limit, counted
     * from connectedSince, and checks the deadline right away.
     */
    private fun armAdsSessionLimit() {
        // Example: connectedSince 1,000,000 gives an alarm at 7,201,000. The immediate check
        // handles a session whose deadline has already passed.
        val connectedAtEpochMs = VpnConnectionState.connectedSince.value
            ?: System.currentTimeMillis()
        scheduleAdsSessionLimitAlarm(connectedAtEpochMs + 7_200_000L)
        checkAdsSessionDeadline()
    }

    private fun scheduleAdsSessionLimitAlarm(deadlineEpochMs: Long) {
        // setAndAllowWhileIdle lets the alarm fire during Doze. A failure to schedule is only
        // logged, and the in-process checks remain.
        val alarmManager = getSystemService(AlarmManager::class.java) ?: return
        val pendingIntent = adsSessionLimitPendingIntent()
        try {
            // Inexact alarm; the foreground/screen-on checks cover any delay.
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                deadlineEpochMs,
                pendingIntent,
            )
        } catch (t: Throwable) {
            AppLogger.log("Ads phase: failed to schedule the session-limit alarm (${t::class.simpleName}) -- relying on the on-resume checks instead")
        }
    }

    /**
     * The cancel matches the scheduled alarm because it builds an equal PendingIntent: the same
     * request code, component and action.
     */
    private fun cancelAdsSessionLimitAlarm() {
        val alarmManager = getSystemService(AlarmManager::class.java) ?: return
        runCatching { alarmManager.cancel(adsSessionLimitPendingIntent()) }
    }

    /**
     * Every session uses this one PendingIntent, so scheduling again replaces the previous alarm
     * instead of adding another. It is distinct from the disconnect PendingIntent because its
     * action differs.
     */
    private fun adsSessionLimitPendingIntent(): PendingIntent =
        PendingIntent.getService(
            this,
            0,
            Intent(this, TunnelVpnService::class.java)
                .setAction(ACTION_AD_GATE_SESSION_LIMIT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * In-process check of the ads session deadline, run on screen-on,
     * process foregrounding and network changes besides the alarm.
     */
    private fun checkAdsSessionDeadline() {
        // Returns early for sessions outside the ads phase or without a recorded connect time. The
        // expiry test is delegated to AdsSessionDeadlinePolicy with the same 7,200,000 ms limit as
        // the alarm.
        if (!VpnConnectionState.connectedAdsRequired.value) return
        val connectedAt = VpnConnectionState.connectedSince.value ?: return
        if (
            AdsSessionDeadlinePolicy.isExpired(
                System.currentTimeMillis(),
                connectedAt,
                7_200_000L,
            )
        ) {
            onAdsSessionLimitReached()
        }
    }

    /**
     * Disconnects an ads-phase session whose limit has been reached; no
     * automatic reconnect follows.
     */
    private fun onAdsSessionLimitReached() {
        // Both guards also catch an alarm that fires after its session ended, because disconnect()
        // clears connectedServer.
        if (connectedServer == null) {
            AppLogger.log("Ads phase: session-limit check fired, but the service isn't connected -- nothing to do")
            return
        }
        if (!VpnConnectionState.connectedAdsRequired.value) {
            AppLogger.log("Ads phase: session-limit check fired, but this session isn't in the ads phase -- ignoring (stale alarm from a previous session?)")
            return
        }
        AppLogger.log("Ads phase: session limit reached, disconnecting (no auto-reconnect)")
        disconnect()
    }

    /**
     * Whether the app process is currently in the foreground, read from
     * ProcessLifecycleOwner on the main thread.
     */
    private suspend fun isAppInForeground(): Boolean = withContext(Dispatchers.Main) {
        // The process lifecycle is read on the main thread, hence the switch to Dispatchers.Main.
        // Anything below RESUMED counts as background.
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    }

    /**
     * Posts the ad-gate alert on its own high-importance channel, with a
     * full-screen intent where that is permitted.
     */
    private fun postAdGateNotification() {
        ensureAdGateChannel()
        val notificationManager = getSystemService(NotificationManager::class.java) ?: return
        // Opens MainActivity in a new task with EXTRA_AD_GATE_WAKE set; the same PendingIntent
        // serves as both the tap action and the full-screen intent.
        val fullScreenIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_AD_GATE_WAKE, true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // canUseFullScreenIntent() exists from API 34; without the permission
        // the notification is posted as heads-up only.
        val fullScreenAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            notificationManager.canUseFullScreenIntent()
        val builder = NotificationCompat.Builder(this, AD_GATE_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.ad_gate_notification_text))
            .setContentIntent(fullScreenIntent)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
        if (fullScreenAllowed) {
            builder.setFullScreenIntent(fullScreenIntent, true)
        } else {
            AppLogger.log("Ad gate: full-screen intent not permitted (canUseFullScreenIntent=false) -- heads-up notification only")
        }
        notificationManager.notify(AD_GATE_NOTIFICATION_ID, builder.build())
    }

    private fun dismissAdGateNotification() {
        getSystemService(NotificationManager::class.java)?.cancel(AD_GATE_NOTIFICATION_ID)
    }

    private fun ensureAdGateChannel() {
        // The channel is created only once. An existing channel keeps its importance, which the
        // app can't raise afterwards.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val notificationManager = getSystemService(NotificationManager::class.java) ?: return
        if (notificationManager.getNotificationChannel(AD_GATE_NOTIFICATION_CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    AD_GATE_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.ad_gate_notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH,
                ),
            )
        }
    }

    /**
     * Registers the physical-network callback (tracks real networks and the
     * preferred one) and the default-network callback.
     */
    private fun registerNetworkCallback() {
        // A non-null callback field means that callback is already registered.
        // unregisterNetworkCallback() nulls the fields, so a later connection registers again.
        val connectivityManager = getSystemService(ConnectivityManager::class.java) ?: return
        if (physicalNetworkCallback == null) {
            val physicalNetworkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Every physical network change also re-runs the ads deadline check, alongside
                    // the alarm and the screen-on and foreground checks.
                    physicalNetworks.add(network)
                    AppLogger.log(
                        "Physical network available: $network " +
                            "capabilities=${connectivityManager.getNetworkCapabilities(network)}",
                    )
                    updateUnderlyingNetworksAndPreferredNetwork(connectivityManager, "network available: $network")
                    checkAdsSessionDeadline()
                }

                override fun onLost(network: Network) {
                    physicalNetworks.remove(network)
                    AppLogger.log("Physical network lost: $network (${physicalNetworks.size} remaining)")
                    updateUnderlyingNetworksAndPreferredNetwork(connectivityManager, "network lost: $network")
                    checkAdsSessionDeadline()
                }
            }
            physicalNetworkCallback = callback
            // A failed registration only loses network-change tracking; it must not crash the service.
            runCatching { connectivityManager.registerNetworkCallback(physicalNetworkRequest, callback) }
        }
        if (defaultNetworkCallback == null) {
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Only logs; nothing in the service reacts to default-network changes.
                    AppLogger.log("Vpn network is available: $network")
                }

                override fun onLost(network: Network) {
                    AppLogger.log("Vpn network is lost: $network")
                }
            }
            defaultNetworkCallback = callback
            runCatching { connectivityManager.registerDefaultNetworkCallback(callback) }
        }
    }

    private fun updateUnderlyingNetworksAndPreferredNetwork(connectivityManager: ConnectivityManager, reason: String) {
        // Sorted from highest priority down, and ties keep their set order. An empty array (all
        // networks lost) tells the system the VPN has no underlying network.
        val orderedPhysicalNetworks = physicalNetworks.toList().sortedByDescending {
            networkPriority(it, connectivityManager)
        }
        runCatching {
            setUnderlyingNetworks(orderedPhysicalNetworks.toTypedArray())
        }
        // Example: with Wi-Fi and cellular present and Wi-Fi ranked higher, losing Wi-Fi makes
        // cellular preferred and schedules a reconnect, because a preferred network existed.
        // Losing the last network changes it to null and schedules one as well.
        val newPreferred = orderedPhysicalNetworks.firstOrNull()
        // A change from null is the network the tunnel runs on, first reported after registration
        // or back after a loss (whose own change scheduled a reconnect), so it schedules none.
        if (newPreferred != currentPreferredNetwork) {
            AppLogger.log("Preferred physical network changed: $currentPreferredNetwork -> $newPreferred ($reason)")
            val hadPreferred = currentPreferredNetwork != null
            currentPreferredNetwork = newPreferred
            if (hadPreferred) scheduleNetworkChangeReconnect(reason)
        }
    }

    /**
     * Missing capabilities give all three transport flags as false, and the policy ranks the
     * network from that.
     */
    private fun networkPriority(network: Network, connectivityManager: ConnectivityManager): Int {
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        return NetworkPreferencePolicy.transportPriority(
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true,
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true,
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true,
        )
    }

    /**
     * True for a non-VPN network carried over Wi-Fi, cellular or Ethernet.
     */
    internal fun isRealTransport(capabilities: NetworkCapabilities?): Boolean {
        // A network with a VPN transport is rejected by the first check even if it also has Wi-Fi.
        // One with a real transport but without NOT_VPN is rejected by the second.
        if (capabilities == null) return false
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * Runs from disconnect() and onDestroy(). Clearing the set and the preferred network means a
     * later registration starts from null, so its first report schedules no reconnect.
     */
    private fun unregisterNetworkCallback() {
        val connectivityManager = getSystemService(ConnectivityManager::class.java)
        physicalNetworkCallback?.let { runCatching { connectivityManager?.unregisterNetworkCallback(it) } }
        physicalNetworkCallback = null
        physicalNetworks.clear()
        currentPreferredNetwork = null
        networkChangeDebounceJob?.cancel()
        defaultNetworkCallback?.let { runCatching { connectivityManager?.unregisterNetworkCallback(it) } }
        defaultNetworkCallback = null
    }

    /**
     * Debug trigger: stops the engine under the live tunnel without changing
     * the connection state, so the health watcher has to notice and reconnect.
     */
    private fun debugCrashEngine() {
        // The stop runs on the scope so the main-thread intent handler doesn't wait for it. The
        // status stays CONNECTED until a watcher reacts.
        if (connectedServer == null) {
            AppLogger.log("DEBUG crash trigger: service isn't connected, nothing to crash")
            return
        }
        AppLogger.log("DEBUG: simulating unexpected engine death")
        scope.launch { runCatching { engine.stop() } }
    }

    /**
     * Debug trigger: ends an ads-phase session the same way the session
     * limit does, without waiting for the timer.
     */
    private fun debugTriggerAdGate() {
        if (connectedServer == null) {
            AppLogger.log("DEBUG ad-gate trigger: service isn't connected, nothing to limit")
            return
        }
        // Mirrors onAdsSessionLimitReached()'s guards and log line, so the resulting disconnect
        // looks the same in the log.
        if (!VpnConnectionState.connectedAdsRequired.value) {
            AppLogger.log("DEBUG ad-gate trigger: this session isn't in the ads phase, nothing to trigger")
            return
        }
        AppLogger.log("DEBUG: triggering the ads-phase session limit on demand")
        AppLogger.log("Ads phase: session limit reached, disconnecting (no auto-reconnect)")
        disconnect()
    }

    /**
     * Runs synchronously up to the launch. Cancelling job, the watchers, the alarm and the
     * callbacks first keeps any of them from starting a reconnect during teardown.
     */
    private fun disconnect() {
        VpnConnectionState.update(ConnectionStatus.DISCONNECTING)
        job?.cancel()
        healthJob?.cancel()
        trafficCheckJob?.cancel()
        cancelAdsSessionLimitAlarm()
        dismissAdGateNotification()
        unregisterNetworkCallback()
        // Cleared synchronously, before the asynchronous teardown below.
        connectedServer = null
        connectedSettings = null
        connectedGraceMode = false
        // The engine stop can take time, so it runs in a coroutine. DISCONNECTED is published only
        // after the engine and the tun are closed.
        scope.launch {
            val engineStopStartedAtMs = System.currentTimeMillis()
            runCatching { engine.stop() }
            runCatching { tunFd?.close() }
            tunFd = null
            AppLogger.log("Disconnected (engine.stop() took ${System.currentTimeMillis() - engineStopStartedAtMs}ms)")
            VpnConnectionState.update(ConnectionStatus.DISCONNECTED)
            SystemUiUpdater.notify(this@TunnelVpnService)
            // The notification is removed before stopSelf() so no stale status stays visible.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Any failure reading ANDROID_ID gives null rather than an exception.
     */
    private fun getAndroidHwid(): String? = runCatching {
        Settings.Secure.getString(
            applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID,
        )
    }.getOrNull()

    private fun establishTun(server: ServerConfig, settings: AppSettings): ParcelFileDescriptor? {
        // The session name appears in the system VPN UI. The default route sends all IPv4 traffic
        // into the tun. establish() returns null when the app isn't prepared for VPN (permission
        // not granted or revoked), and callers turn that null into an error.
        val builder = Builder()
            .setSession(server.remark)
            .addAddress("10.10.0.2", 32)
            .addRoute("0.0.0.0", 0)
            .setMtu(settings.xrayTunMtu)
            .setBlocking(false)

        // Without useLocalDns no DNS server is set on the interface.
        if (settings.useLocalDns) {
            builder.addDnsServer(settings.dnsRemoteIp)
        }

        // Excluded routes from settings, written as "address" or "address/prefix" (prefix 32 when
        // missing), bypass the tunnel; invalid entries are skipped. Before Android 13 the builder
        // can't exclude a route, so they stay in the tunnel and the Xray config sends them direct.
        for (rawRoute in settings.excludedRoutes) {
            // Example: an entry without a slash gets prefix 32, and one whose part after the slash
            // isn't a number also falls back to 32. An invalid address or prefix throws inside
            // runCatching, and only that entry is skipped.
            val parts = rawRoute.split("/")
            val address = parts[0]
            val prefixLength = parts.getOrNull(1)?.toIntOrNull() ?: 32
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) builder.excludeRoute(IpPrefix(InetAddress.getByName(address), prefixLength))
                else builder.addRoute(address, prefixLength)
            }
        }

        // Applied only when allowLanConnections is set; otherwise the builder's defaults hold.
        if (settings.allowLanConnections) {
            builder.allowFamily(OsConstants.AF_INET)
        }

        // Only one branch runs, since the builder refuses allowed and disallowed lists together.
        // An uninstalled package throws and is skipped individually.
        when (settings.perAppProxyMode) {
            PerAppProxyMode.SELECTED_ONLY -> settings.perAppProxySelectedPackages
                .forEach { pkg -> runCatching { builder.addAllowedApplication(pkg) } }
            PerAppProxyMode.BYPASS_SELECTED -> settings.perAppProxySelectedPackages
                .forEach { pkg -> runCatching { builder.addDisallowedApplication(pkg) } }
            PerAppProxyMode.OFF -> Unit
        }

        return builder.establish()
    }

    /**
     * Text precedence: unreachable beats reconnecting, and reconnecting with the kill switch off
     * gets its own pass-through text. killSwitchEnabled defaults to true, so callers that don't
     * pass it show the normal reconnecting text.
     */
    private fun startForegroundWithNotification(
        connected: Boolean,
        reconnecting: Boolean = false,
        unreachable: Boolean = false,
        killSwitchEnabled: Boolean = true,
    ) {
        ensureChannel()
        // This PendingIntent and the activity one share request code 0 but differ in kind (service
        // vs activity), so they don't replace each other.
        val stopIntent = PendingIntent.getService(
            this, 0, disconnectIntent(this),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val tapIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val contentTextRes = when {
            unreachable -> R.string.connection_server_unreachable
            reconnecting && !killSwitchEnabled -> R.string.main_reconnecting_passthrough
            reconnecting -> R.string.main_reconnecting
            connected -> R.string.main_disconnect
            else -> R.string.main_connecting
        }

        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(contentTextRes))
            .setContentIntent(tapIntent)
            .addAction(0, getString(R.string.main_disconnect), stopIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // Calling startForeground() again with the same id updates the existing notification in
        // place.
        startForeground(NOTIFICATION_ID, notification)
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val notificationManager = getSystemService(NotificationManager::class.java)
        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }
    }

    /**
     * Called when the user revokes the VPN or another VPN takes over; the same teardown as a
     * manual disconnect follows.
     */
    override fun onRevoke() {
        disconnect()
        super.onRevoke()
    }

    /**
     * Releases every registration made in onCreate() and during sessions, so nothing calls back
     * into a destroyed service.
     */
    override fun onDestroy() {
        job?.cancel()
        healthJob?.cancel()
        trafficCheckJob?.cancel()
        cancelAdsSessionLimitAlarm()
        dismissAdGateNotification()
        unregisterNetworkCallback()
        runCatching { unregisterReceiver(screenOnReceiver) }
        ProcessLifecycleOwner.get().lifecycle.removeObserver(adsSessionLifecycleObserver)
        super.onDestroy()
    }

    companion object {
        const val ACTION_CONNECT = "com.quadefen.android.vpn.action.CONNECT"
        const val ACTION_DISCONNECT = "com.quadefen.android.vpn.action.DISCONNECT"
        const val EXTRA_SERVER_ID = "server_id"
        const val ACTION_DEBUG_CRASH_ENGINE = "com.quadefen.android.vpn.action.DEBUG_CRASH_ENGINE"
        const val ACTION_DEBUG_TRIGGER_AD_GATE = "com.quadefen.android.vpn.action.DEBUG_TRIGGER_AD_GATE"
        const val ACTION_AD_GATE_SESSION_LIMIT = "com.quadefen.android.vpn.action.AD_GATE_SESSION_LIMIT"
        const val ACTION_SWITCH_TO_SERVER = "com.quadefen.android.vpn.action.SWITCH_TO_SERVER"
        const val EXTRA_AD_GATE_WAKE = "ad_gate_wake"

        private const val NOTIFICATION_CHANNEL_ID = "vpn_status"
        /**
         * The ad-gate alert uses a different id (2), so it never replaces this foreground
         * notification.
         */
        private const val NOTIFICATION_ID = 1

        private const val AD_GATE_NOTIFICATION_CHANNEL_ID = "ad_gate_alert"
        private const val AD_GATE_NOTIFICATION_ID = 2

        /**
         * 600,000 ms per failed server, and at least 300,000 ms between two automatic switches.
         */
        private const val SERVER_FAILOVER_COOLDOWN_MS = 10 * 60_000L
        private const val SERVER_FAILOVER_MIN_SWITCH_INTERVAL_MS = 5 * 60_000L

        // A watcher tick taking more than this many times its interval is
        // treated as a wake from sleep.
        private const val SLEEP_GAP_MULTIPLIER = 3
        /**
         * Passed to SleepSkipPolicy, which decides when skipping stops and a real check runs.
         */
        private const val MAX_CONSECUTIVE_SLEEP_SKIPS = 3
        /**
         * Upper bound on the wait for a validated network after a suspected wake.
         */
        private const val NETWORK_READY_WAIT_TIMEOUT_MS = 15_000L

        private const val DNS_NOT_READY_RETRY_DELAY_MS = 1_000L
        private const val NETWORK_CHANGE_DEBOUNCE_MS = 2_500L
        private const val ENGINE_RESTART_TIMEOUT_MS = 10_000L
        private const val TCP_PRECHECK_TIMEOUT_MS = 5_000

        private const val PERIODIC_SUCCESS_LOG_INTERVAL_MS = 300_000L
        private const val TRAFFIC_CHECK_FAILURE_THRESHOLD = 3
        /**
         * Added to the remaining cooldown so the retried network-change attempt lands just after
         * the cooldown instead of exactly on its edge.
         */
        private const val COOLDOWN_SKIP_RETRY_SLACK_MS = 200L

        private const val TRAFFIC_CHECK_INTERVAL_MS = 60_000L
        private const val TRAFFIC_CHECK_RETRY_INTERVAL_MS = 20_000L
        /**
         * Used in seconds for PingTester and multiplied by 1,000 for the tunnel probe, which gives
         * 12,000 ms.
         */
        private const val TRAFFIC_CHECK_TIMEOUT_SEC = 12
        // Extra time beyond the probe's own timeout before the hard timeout gives up on it.
        private const val TUNNEL_PROBE_TIMEOUT_SLACK_MS = 2_000L

        /**
         * Builders for the intents onStartCommand dispatches; CONNECT and SWITCH carry
         * EXTRA_SERVER_ID and are ignored without it.
         */
        fun connectIntent(context: Context, serverId: String): Intent =
            Intent(context, TunnelVpnService::class.java)
                .setAction(ACTION_CONNECT)
                .putExtra(EXTRA_SERVER_ID, serverId)

        fun disconnectIntent(context: Context): Intent =
            Intent(context, TunnelVpnService::class.java).setAction(ACTION_DISCONNECT)

        fun switchToServerIntent(context: Context, serverId: String): Intent =
            Intent(context, TunnelVpnService::class.java)
                .setAction(ACTION_SWITCH_TO_SERVER)
                .putExtra(EXTRA_SERVER_ID, serverId)

        fun debugCrashEngineIntent(context: Context): Intent =
            Intent(context, TunnelVpnService::class.java).setAction(ACTION_DEBUG_CRASH_ENGINE)

        fun debugTriggerAdGateIntent(context: Context): Intent =
            Intent(context, TunnelVpnService::class.java).setAction(ACTION_DEBUG_TRIGGER_AD_GATE)
    }
}
