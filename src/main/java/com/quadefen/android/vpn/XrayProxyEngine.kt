package com.quadefen.android.vpn

import android.os.ParcelFileDescriptor
import com.quadefen.android.data.model.AppSettings
import com.quadefen.android.data.model.ServerConfig
import com.quadefen.android.vpn.xray.XrayConfigBuilder
import com.quadefen.android.vpn.xray.XrayCoreController
import com.quadefen.android.vpn.xray.XrayStatsPoller
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * [ProxyEngine] backed by the bundled Xray core (libXray).
 *
 * On start it picks a free local port, builds the Xray config with [XrayConfigBuilder], starts the
 * core through [XrayCoreController] and polls traffic stats on that port once a second.
 */
class XrayProxyEngine(private val protectSocket: (Int) -> Boolean) : ProxyEngine {

    private var controller: XrayCoreController? = null
    private var statsJob: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override suspend fun start(
        tunFd: ParcelFileDescriptor?,
        server: ServerConfig,
        settings: AppSettings,
        graceMode: Boolean,
    ) {
        // Port 0 lets the OS pick an unused port; use closes the probe socket so Xray can bind it.
        val metricsPort = freePort()
        val configJson = XrayConfigBuilder.build(server, settings, tunFd?.fd, metricsPort, graceMode)
        logRoutingRules(configJson)

        val resolveDnsServer = if (settings.enableServerResolving) "${settings.resolveDnsIp}:53" else null
        controller = XrayCoreController(protectSocket).also { it.start(configJson, resolveDnsServer) }

        val poller = XrayStatsPoller(metricsPort)
        // Runs on Dispatchers.Default until stop cancels it; latestStats is volatile because
        // trafficStats and the statistics screen read it from other threads.
        statsJob = scope.launch {
            while (isActive) {
                latestStats = poller.poll()
                delay(1_000)
            }
        }
    }

    override suspend fun stop() {
        // Polling is cancelled before the core stops, and stats reset to zeros so a stopped engine
        // reports no traffic.
        statsJob?.cancel()
        statsJob = null
        controller?.stop()
        controller = null
        latestStats = TrafficStats()
    }

    override fun trafficStats(): TrafficStats = latestStats

    /**
     * False before start, after stop, or when the state query fails.
     */
    override fun isRunning(): Boolean = controller?.isRunning() == true

    companion object {
        /** Stats of the running engine; only one runs at a time. */
        @Volatile var latestStats = TrafficStats()
            private set
    }

    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /**
     * Failures are only logged, so a config that does not parse never aborts start; a missing
     * rules key logs "null".
     */
    private fun logRoutingRules(xrayJson: String) {
        runCatching {
            val rules = Json.parseToJsonElement(xrayJson).jsonObject["routing"]?.jsonObject?.get("rules")
            AppLogger.log("Routing rules: $rules")
        }.onFailure { AppLogger.log("Routing rules: failed to log (${it::class.simpleName}: ${it.message})") }
    }
}
