// Stand-in for libXray, the Go build of the Xray core, which can't be had here. It answers the
// apiVersion-1 JSON envelope of invoke() for the methods the app sends, but carries no traffic:
// a started core only holds its parsed config, and pingBatch times a plain TCP connect.
package libXray

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object LibXray {

    /**
     * Stored here but never called, so no socket gets a protectFd call, not even the one pingBatch
     * opens; the real libXray calls this controller to protect each socket its core opens from the
     * TUN.
     */
    private var dialerController: DialerController? = null
    private var listenerController: DialerController? = null
    private var dnsServer: String? = null

    /** Config of the running core; null while stopped. */
    @Volatile
    var runningConfig: JsonObject? = null
        private set

    @JvmStatic
    fun registerDialerController(controller: DialerController) { dialerController = controller }

    @JvmStatic
    fun registerListenerController(controller: DialerController) { listenerController = controller }

    @JvmStatic
    fun setDNS(controller: DialerController, server: String) { dnsServer = server }

    @JvmStatic
    fun resetDNS() { dnsServer = null }

    /** Answers `{success, data}` or `{success: false, error}` for one request envelope. */
    @JvmStatic
    fun invoke(request: String): String {
        val result = runCatching {
            val root = Json.parseToJsonElement(request).jsonObject
            require(root["apiVersion"]?.jsonPrimitive?.intOrNull == 1) { "unsupported apiVersion" }
            val payload = root["payload"]?.jsonObject ?: JsonObject(emptyMap())
            when (val method = root["method"]?.jsonPrimitive?.content) {
                "runXrayFromJson" -> {
                    val config = payload["configJSON"]?.jsonPrimitive?.content ?: error("no configJSON")
                    runningConfig = Json.parseToJsonElement(config).jsonObject
                    null
                }
                "stopXray" -> { runningConfig = null; null }
                "getXrayState" -> buildJsonObject { put("running", runningConfig != null) }
                "xrayVersion" -> buildJsonObject { put("version", "stand-in") }
                "pingBatch" -> pingBatch(payload)
                else -> error("unknown method $method")
            }
        }
        return buildJsonObject {
            put("success", result.isSuccess)
            result.getOrNull()?.let { put("data", it) }
            result.exceptionOrNull()?.let { put("error", it.message ?: it::class.simpleName) }
        }.toString()
    }

    /** Times a TCP connect to each config's outbound, all at once, within the timeout. */
    private fun pingBatch(payload: JsonObject): JsonElement {
        val timeoutMs = payload["timeout"]!!.jsonPrimitive.int * 1000
        val results = runBlocking(Dispatchers.IO) {
            payload["configs"]!!.jsonArray.map { entry ->
                async {
                    runCatching {
                        val config = Json.parseToJsonElement(File(entry.jsonObject["configPath"]!!.jsonPrimitive.content).readText())
                        val tag = entry.jsonObject["outboundTag"]?.jsonPrimitive?.content
                        val outbound = config.jsonObject["outbounds"]!!.jsonArray.map { it.jsonObject }
                            .first { it["tag"]?.jsonPrimitive?.content == tag }
                        val settings = outbound["settings"]!!.jsonObject
                        val server = (settings["vnext"] ?: settings["servers"])?.jsonArray?.first()?.jsonObject
                        // WireGuard names its peer as "host:port" instead.
                        val endpoint = server?.let { "${it["address"]!!.jsonPrimitive.content}:${it["port"]!!.jsonPrimitive.content}" }
                            ?: settings["peers"]!!.jsonArray.first().jsonObject["endpoint"]!!.jsonPrimitive.content
                        val address = InetSocketAddress(endpoint.substringBeforeLast(':'), endpoint.substringAfterLast(':').toInt())
                        val startedAt = System.currentTimeMillis()
                        Socket().use { it.connect(address, timeoutMs) }
                        System.currentTimeMillis() - startedAt
                    }
                }
            }.awaitAll()
        }
        return buildJsonObject {
            putJsonArray("results") {
                results.forEach { result ->
                    add(buildJsonObject {
                        put("success", result.isSuccess)
                        result.getOrNull()?.let { put("delay", it) }
                        result.exceptionOrNull()?.let { put("error", it.message ?: it::class.simpleName) }
                    })
                }
            }
        }
    }
}
