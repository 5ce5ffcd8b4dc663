/*
 * Polls the local expvar HTTP endpoint for cumulative outbound byte counters of the "proxy" and
 * "direct" tags, and turns the proxy counters into per-second rates. poll fetches the body with
 * fetchDebugVars, extracts the counters with parseCounters, and then compares them with the last
 * successful sample kept in the three private fields. Those fields change only when a fetch and
 * parse succeed. A failed poll returns an empty TrafficStats and leaves the previous sample in
 * place.
 */
package com.quadefen.android.vpn.xray

import com.quadefen.android.vpn.TrafficStats
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.net.HttpURLConnection
import java.net.URL

class XrayStatsPoller(private val metricsPort: Int) {

	private var lastProxyUp = 0L
	private var lastProxyDown = 0L
	private var lastTimestampMs = 0L

	suspend fun poll(): TrafficStats = withContext(Dispatchers.IO) {
		// Any exception from the HTTP call or the JSON parse becomes null here. This includes a
		// value that is not an object where one is expected. poll then returns a default
		// TrafficStats without updating the stored sample.
		val counters = runCatching { parseCounters(fetchDebugVars()) }.getOrNull()
			?: return@withContext TrafficStats()

		val now = System.currentTimeMillis()
		// On the first poll the stored timestamp is still 0. The elapsed time is then 0.0, so rate
		// reports 0 instead of dividing the entire counter total by the time since the epoch.
		val deltaSeconds = if (lastTimestampMs == 0L) 0.0 else (now - lastTimestampMs) / 1000.0
		val uploadBps = rate(counters.proxyUp, lastProxyUp, deltaSeconds)
		val downloadBps = rate(counters.proxyDown, lastProxyDown, deltaSeconds)

		lastProxyUp = counters.proxyUp
		lastProxyDown = counters.proxyDown
		lastTimestampMs = now

		TrafficStats(
			proxyUpBytes = counters.proxyUp,
			proxyDownBytes = counters.proxyDown,
			directUpBytes = counters.directUp,
			directDownBytes = counters.directDown,
			upBytesPerSecond = uploadBps,
			downBytesPerSecond = downloadBps,
		)
	}

	private fun rate(current: Long, previous: Long, elapsedSeconds: Double): Long {
		if (elapsedSeconds <= 0.0) return 0L
		// Example: going from 5000 to 8000 bytes over 2.0 seconds gives 1500 bytes per second. If
		// a counter drops, for example after the core resets, the negative result is clamped to 0.
		return ((current - previous) / elapsedSeconds).toLong().coerceAtLeast(0L)
	}

	// Reads the expvar JSON from Xray's local metrics endpoint.
	private fun fetchDebugVars(): String {
		val connection = (URL("http://127.0.0.1:$metricsPort/debug/vars")
			.openConnection() as HttpURLConnection).apply {
			// One-second connect and read timeouts keep a stalled endpoint from blocking each poll
			// for long.
			connectTimeout = 1_000
			readTimeout = 1_000
		}
		try {
			return connection.inputStream.bufferedReader().use { it.readText() }
		} finally {
			connection.disconnect()
		}
	}

	private fun parseCounters(body: String): Counters {
		val root = Json.parseToJsonElement(body).jsonObject
		val outbound = root["stats"]?.jsonObject?.get("outbound")?.jsonObject
		return Counters(
			proxyUp = counter(outbound, "proxy", "uplink"),
			proxyDown = counter(outbound, "proxy", "downlink"),
			directUp = counter(outbound, "direct", "uplink"),
			directDown = counter(outbound, "direct", "downlink"),
		)
	}

	private fun counter(outbound: JsonObject?, tag: String, direction: String): Long {
		// A missing tag, missing direction or non-numeric value all count as 0, so one absent
		// outbound does not fail the whole parse.
		return outbound?.get(tag)?.jsonObject?.get(direction)?.jsonPrimitive
			?.longOrNull ?: 0L
	}

	private data class Counters(
		val proxyUp: Long,
		val proxyDown: Long,
		val directUp: Long,
		val directDown: Long,
	)
}
