package com.quadefen.android.vpn.xray

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import libXray.DialerController
import libXray.LibXray

/**
 * Drives the libXray Go library over its JSON `invoke` API.
 *
 * A libXray `DialerController` that calls `protectSocket(fd)` is registered both as the dialer
 * and as the listener controller, so the sockets Xray opens can be protected from the TUN.
 */
class XrayCoreController(private val protectSocket: (Int) -> Boolean) {

    fun start(xrayJson: String, resolveDnsServer: String?) {
        // One controller serves both dialing and listening; its result comes straight from
        // protectSocket.
        val controller = DialerController { fd -> protectSocket(fd.toInt()) }
        LibXray.registerDialerController(controller)
        LibXray.registerListenerController(controller)
        // Point libXray's internal resolver at the given DNS server.
        if (resolveDnsServer != null) LibXray.setDNS(controller, resolveDnsServer)

        val request = buildJsonObject { put("configJSON", xrayJson) }
        // Throws with libXray's error text unless success is true, so start fails instead of
        // returning with no core running.
        invoke("runXrayFromJson", request).checkSuccess("runXrayFromJson")
    }

    fun stop() {
        // Stop errors are swallowed so resetDNS still runs.
        runCatching { invoke("stopXray").checkSuccess("stopXray") }
        // Reset the DNS resolver set in start.
        LibXray.resetDNS()
    }

    fun isRunning(): Boolean =
        runCatching {
            // Any invoke or parse error, or a missing or non-boolean field, counts as not running.
            invoke("getXrayState")["data"]?.jsonObject?.get("running")?.jsonPrimitive?.booleanOrNull
        }.getOrNull() == true

    /**
     * Every call uses the apiVersion 1 envelope; the response must be a JSON object or parsing
     * throws.
     */
    private fun invoke(method: String, payload: JsonObject = buildJsonObject {}): JsonObject {
        val request = buildJsonObject {
            put("apiVersion", 1)
            put("method", method)
            put("payload", payload)
        }
        return Json.parseToJsonElement(LibXray.invoke(request.toString())).jsonObject
    }

    private fun JsonObject.checkSuccess(action: String) {
        // A missing or non-boolean success counts as failure; an absent error shows as "null" in
        // the message.
        if (this["success"]?.jsonPrimitive?.booleanOrNull != true) {
            val error = this["error"]?.jsonPrimitive?.contentOrNull
            error("$action failed: $error")
        }
    }

    companion object {
        /** The Xray version reported by the bundled libXray, or null if it can't be read. */
        fun bundledXrayVersion(): String? = runCatching {
            // No payload key is sent here; any failure yields null rather than throwing.
            val request = buildJsonObject {
                put("apiVersion", 1)
                put("method", "xrayVersion")
            }
            Json.parseToJsonElement(LibXray.invoke(request.toString()))
                .jsonObject["data"]?.jsonObject?.get("version")?.jsonPrimitive?.contentOrNull
        }.getOrNull()
    }
}
