package com.quadefen.android.vpn

import android.content.Context
import com.quadefen.android.data.model.ServerConfig
import com.quadefen.android.vpn.xray.XrayConfigBuilder
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import libXray.LibXray

/**
 * Server reachability/latency probe.
 *
 * Servers are tested in batches of [MAX_BATCH], one libXray `pingBatch`
 * call per batch. Each server's outbound is written to its own temp config
 * file, which is deleted once the batch has been measured.
 */
object PingTester {

    /**
     * Each batch is one native call, so 12 servers become chunks of 5, 5 and 2, which means three
     * calls made one after another.
     */
    private const val MAX_BATCH = 5
    private const val DEFAULT_TIMEOUT_SEC = 5

    /** Outbound tag passed to `pingBatch` for every config. */
    private const val OUTBOUND_TAG = "proxy"

    /**
     * Returns server id → latency ms; null latency means failed/unreachable.
     * Every input id is present.
     */
    suspend fun pingServers(
        context: Context,
        servers: List<ServerConfig>,
        url: String,
        timeoutSeconds: Int = DEFAULT_TIMEOUT_SEC
    ): Map<String, Long?> = pingServersDetailed(context, servers, url, timeoutSeconds)
        .mapValues { it.value.delayMs }

    /**
     * Same as [pingServers] but keeps the native probe error per server.
     */
    suspend fun pingServersDetailed(
        context: Context,
        servers: List<ServerConfig>,
        url: String,
        timeoutSeconds: Int = DEFAULT_TIMEOUT_SEC
    ): Map<String, PingOutcome> = withContext(Dispatchers.IO) {
        val out = mutableMapOf<String, PingOutcome>()
        // A later chunk overwrites an earlier entry for a duplicate id.
        servers.chunked(MAX_BATCH).forEach { chunk ->
            out += pingChunk(context, chunk, url, timeoutSeconds)
        }
        out
    }

    /** One server's probe verdict; [error] is set only when [delayMs] is null. */
    data class PingOutcome(val delayMs: Long?, val error: String?)

    private fun pingChunk(
        context: Context,
        chunk: List<ServerConfig>,
        url: String,
        timeoutSeconds: Int
    ): Map<String, PingOutcome> {
        // Build every server's outbound-only config first: a server whose
        // outbound can't be built is "unreachable", not a reason to abort
        // the whole batch.
        val configPaths = mutableMapOf<String, String?>() // server id → temp path (null = unbuildable)
        val buildErrors = mutableMapOf<String, String?>() // server id → why its config couldn't be built
        chunk.forEach { server ->
            runCatching { writeOutboundConfig(context, server) }
                .onSuccess { configPaths[server.id] = it }
                .onFailure {
                    configPaths[server.id] = null
                    buildErrors[server.id] = it.message ?: it::class.simpleName
                }
        }

        /**
         * This keeps chunk order. `results` is matched to this list by index, so filtering must
         * not reorder it.
         */
        val pingable = chunk.filter { configPaths[it.id] != null }
        // Nothing could be pinged → no native call at all.
        if (pingable.isEmpty()) {
            // Every server still gets an entry, so callers keep the one-entry-per-id guarantee.
            return chunk.associate { server ->
                server.id to PingOutcome(null, buildErrors[server.id] ?: "no config path")
            }
        }

        try {
            val request = buildJsonObject {
                put("apiVersion", 1)
                put("method", "pingBatch")
                put("payload", buildJsonObject {
                    putJsonArray("configs") {
                        pingable.forEach { server ->
                            add(buildJsonObject {
                                // The `!!` cannot fail because `pingable` only holds ids with a
                                // non-null path.
                                put("configPath", configPaths.getValue(server.id)!!)
                                put("outboundTag", OUTBOUND_TAG)
                            })
                        }
                    }
                    put("timeout", timeoutSeconds)
                    put("url", url)
                })
            }.toString()

            // The native call is bounded by a hard timeout; a failure or
            // timeout becomes the batch error below.
            val response = runCatching { invokeWithHardTimeout(request, timeoutSeconds) }
            // Null when the invocation failed or the response is not a JSON object.
            val root = response.getOrNull()
                ?.let { raw -> runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull() }
            // Batch-level error: the response's "error" field, else the invocation failure.
            val batchError = root?.get("error")?.jsonPrimitive?.content
                ?: response.exceptionOrNull()?.let { it.message ?: it::class.simpleName }
            // Null unless the top-level `success` is true. Every server then falls back to its
            // entry error or the batch error.
            val results = root
                ?.takeIf { it["success"]?.jsonPrimitive?.booleanOrNull == true }
                ?.get("data")?.jsonObject?.get("results")?.jsonArray

            // These ids were sent to the native call and already have an outcome from the loop
            // below.
            val resultIds = pingable.map { it.id }.toSet()
            val out = mutableMapOf<String, PingOutcome>()
            pingable.forEachIndexed { index, server ->
                // `results` is matched to `configs` by position; an entry counts
                // only with success:true, anything else is unreachable.
                val entry = results?.getOrNull(index)?.jsonObject
                val ok = entry?.get("success")?.jsonPrimitive?.booleanOrNull == true
                out[server.id] = if (ok) {
                    PingOutcome(entry?.get("delay")?.jsonPrimitive?.longOrNull, null)
                } else {
                    PingOutcome(
                        null,
                        entry?.get("error")?.jsonPrimitive?.content
                            ?: batchError
                            ?: "no result for this server"
                    )
                }
            }
            // Servers whose outbound couldn't be built this round. Same invariant
            // as the pingable branch above: the map must hold an entry for EVERY
            // input server.
            chunk.forEach { server ->
                if (server.id !in resultIds) {
                    // Only servers whose config could not be built reach this line, and they keep
                    // their build error.
                    out[server.id] = PingOutcome(null, buildErrors[server.id])
                }
            }
            return out
        } finally {
            // Runs even if building the request or parsing throws, so temp files never outlive the
            // batch. Unbuildable servers have no file to delete.
            configPaths.values.filterNotNull().forEach { File(it).delete() }
        }
    }

    /**
     * Daemon threads keep a stuck native call from holding the process open. The cached pool
     * starts a new thread when earlier ones are still busy.
     */
    private val nativeCallExecutor = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "PingTester-native").apply { isDaemon = true }
    }

    /**
     * Headroom on top of the probe timeout. With the default 5 seconds, the hard wait is 5 * 1000
     * + 2000 = 7000 ms.
     */
    private const val NATIVE_CALL_TIMEOUT_SLACK_MS = 2_000L

    /**
     * Runs [LibXray.invoke] on an isolated executor, waiting at most the
     * request timeout plus [NATIVE_CALL_TIMEOUT_SLACK_MS].
     */
    private fun invokeWithHardTimeout(requestJson: String, timeoutSeconds: Int): String =
        callWithHardTimeout(
            nativeCallExecutor,
            timeoutSeconds * 1_000L + NATIVE_CALL_TIMEOUT_SLACK_MS
        ) { LibXray.invoke(requestJson) }

    private fun writeOutboundConfig(context: Context, server: ServerConfig): String {
        // The config is built first, so a server it can't be built for leaves no file behind.
        val config = XrayConfigBuilder.buildOutboundOnlyConfig(server)
        // A unique file in the cache dir stops concurrent batches from overwriting each other's
        // configs. The native side reads it by absolute path.
        val file = File.createTempFile("ping-", ".json", context.cacheDir)
        file.writeText(config)
        return file.absolutePath
    }
}
