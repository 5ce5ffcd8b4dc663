/*
 * Turns share links, Base64 subscription bodies and raw JSON into ServerConfig values. parse trims
 * the input and picks a parser by its scheme prefix. The vless, trojan, hysteria2 and wireguard
 * parsers read their query through queryParams and their display name through fragment. The ss and
 * vmess parsers decode Base64 with base64Decode. Any exception thrown along the way ends up as a
 * failed Result, and parseSubscriptionBody runs parse on each line, keeping only the successes.
 */
package com.quadefen.android.data.parser

import android.util.Base64
import com.quadefen.android.data.model.ProtocolType
import com.quadefen.android.data.model.ServerConfig
import java.net.URI
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

object ConfigUriParser {

    /**
     * Shared by parseVmess and parseCustomJson, which both read only the parsed JSON tree and
     * never bind it to a class.
     */
    private val looseJson = Json { ignoreUnknownKeys = true }

    /**
     * runCatching catches every throw below: a bad URI, a short split being destructured, invalid
     * Base64, a failed JsonObject cast, or the error() call. Callers get Result.failure instead of
     * an exception.
     */
    fun parse(input: String): Result<ServerConfig> = runCatching {
        val s = input.trim()
        when {
            s.startsWith("vless://") -> parseVless(s)
            s.startsWith("trojan://") -> parseTrojan(s)
            s.startsWith("ss://") -> parseShadowsocks(s)
            s.startsWith("vmess://") -> parseVmess(s)
            s.startsWith("hysteria2://") || s.startsWith("hy2://") -> parseHysteria2(s)
            s.startsWith("wireguard://") -> parseWireguard(s)
            s.startsWith("{") -> parseCustomJson(s)
            else -> error("Unrecognized config format")
        }
    }

    fun parseSubscriptionBody(body: String): List<ServerConfig> {
        val trimmed = body.trim()
        // If the body is not valid Base64, the original text is split line by line instead. Lines
        // that fail to parse are dropped silently, so an unreadable body yields an empty list
        // rather than an error. Base64.decode skips characters outside its alphabet instead of
        // failing, so a body holding "://" (never found in Base64) is taken as plain links.
        val decoded = if ("://" in trimmed) body
        else runCatching { String(Base64.decode(trimmed, Base64.DEFAULT)) }.getOrDefault(body)
        // Lines are parsed independently, in order. Duplicates are kept, and lineSequence splits
        // on both "\n" and "\r\n".
        return decoded.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .mapNotNull { line -> parse(line).getOrNull() }
            .toList()
    }

    private fun parseVless(text: String): ServerConfig {
        val uri = URI(text)
        val params = queryParams(uri)
        val name = fragment(uri, params, "VLESS server")
        return ServerConfig(
            remark = name,
            protocol = ProtocolType.VLESS,
            address = uri.host ?: "",
            port = uri.port.takeIf { it > 0 } ?: 443,
            userId = uri.userInfo,
            method = params["encryption"] ?: "none",
            network = params["type"] ?: "tcp",
            security = params["security"] ?: "none",
            sni = params["sni"],
            fingerprint = params["fp"],
            publicKey = params["pbk"],
            shortId = params["sid"],
            spiderX = params["spx"],
            alpn = params["alpn"],
            path = params["path"],
            host = params["host"],
            serviceName = params["serviceName"],
            flow = params["flow"],
            rawUri = text,
        )
    }

    /**
     * Same URI handling as VLESS, but security defaults to "tls" and no encryption, flow or
     * reality keys are read.
     */
    private fun parseTrojan(text: String): ServerConfig {
        val uri = URI(text)
        val params = queryParams(uri)
        val name = fragment(uri, params, "Trojan server")
        return ServerConfig(
            remark = name,
            protocol = ProtocolType.TROJAN,
            address = uri.host ?: "",
            port = uri.port.takeIf { it > 0 } ?: 443,
            userId = uri.userInfo,
            network = params["type"] ?: "tcp",
            security = params["security"] ?: "tls",
            sni = params["sni"],
            fingerprint = params["fp"],
            alpn = params["alpn"],
            path = params["path"],
            host = params["host"],
            serviceName = params["serviceName"],
            rawUri = text,
        )
    }

    private fun parseShadowsocks(text: String): ServerConfig {
        val body = text.removePrefix("ss://")
        val fragmentIdx = body.indexOf('#')
        // URLDecoder also turns '+' into a space, so "#My+Node" becomes "My Node".
        val name = if (fragmentIdx >= 0) URLDecoder.decode(body.substring(fragmentIdx + 1), "UTF-8") else "Shadowsocks server"
        val main = if (fragmentIdx >= 0) body.substring(0, fragmentIdx) else body
        val authAtIdx = main.indexOf('@')
        return if (authAtIdx >= 0) {
            // ss://base64(method:password)@host:port, optionally followed by "/?plugin=..." or "?..."
            val auth = main.substring(0, authAtIdx)
            // Drops any plugin query or path after the host, so "h:8388/?plugin=x" becomes
            // "h:8388".
            val hostPort = main.substring(authAtIdx + 1).substringBefore('?').substringBefore('/')
            // Destructuring needs two parts. A decoded auth with no ':' throws
            // IndexOutOfBoundsException, which parse turns into a failure.
            val (method, password) = base64Decode(auth).split(":", limit = 2)
            val (host, port) = hostPort.split(":", limit = 2)
            ServerConfig(
                remark = name,
                protocol = ProtocolType.SHADOWSOCKS,
                address = host,
                port = port.toIntOrNull() ?: 8388,
                userId = password,
                method = method,
                rawUri = text,
            )
        } else {
            // ss://base64(method:password@host:port)
            val decoded = base64Decode(main)
            // In this form, method, password, host and port all sit inside one Base64 blob, split
            // first at '@' and then at ':'.
            val (auth, hostPort) = decoded.split("@", limit = 2)
            val (method, password) = auth.split(":", limit = 2)
            val (host, port) = hostPort.split(":", limit = 2)
            ServerConfig(
                remark = name,
                protocol = ProtocolType.SHADOWSOCKS,
                address = host,
                port = port.toIntOrNull() ?: 8388,
                userId = password,
                method = method,
                rawUri = text,
            )
        }
    }

    private fun parseVmess(text: String): ServerConfig {
        val json = base64Decode(text.removePrefix("vmess://"))
        // The cast throws if the decoded JSON is not an object, for example an array.
        val root = looseJson.parseToJsonElement(json) as JsonObject
        // jsonPrimitive throws on nested objects or arrays. A numeric field such as "port": 443
        // comes back as its content "443".
        fun str(key: String): String? = root[key]?.jsonPrimitive?.contentOrNull()
        return ServerConfig(
            remark = str("ps") ?: "VMess server",
            protocol = ProtocolType.VMESS,
            address = str("add") ?: "",
            port = str("port")?.toIntOrNull() ?: 443,
            userId = str("id"),
            network = str("net") ?: "tcp",
            security = str("tls") ?: "none",
            sni = str("sni"),
            fingerprint = str("fp"),
            alpn = str("alpn"),
            path = str("path"),
            host = str("host"),
            serviceName = str("path"),
            rawUri = text,
        )
    }

    private fun parseHysteria2(text: String): ServerConfig {
        val uri = URI(text)
        val params = queryParams(uri)
        val name = fragment(uri, params, "Hysteria2 server")
        return ServerConfig(
            remark = name,
            protocol = ProtocolType.HYSTERIA2,
            address = uri.host ?: "",
            port = uri.port.takeIf { it > 0 } ?: 443,
            userId = uri.userInfo,
            sni = params["sni"],
            obfs = params["obfs"],
            obfsPassword = params["obfs-password"],
            alpn = params["alpn"],
            rawUri = text,
        )
    }

    private fun parseWireguard(text: String): ServerConfig {
        val uri = URI(text)
        val params = queryParams(uri)
        val name = fragment(uri, params, "WireGuard server")
        return ServerConfig(
            remark = name,
            protocol = ProtocolType.WIREGUARD,
            address = uri.host ?: "",
            port = uri.port.takeIf { it > 0 } ?: 51820,
            privateKey = params["privatekey"],
            peerPublicKey = uri.userInfo ?: params["publickey"],
            presharedKey = params["presharedkey"],
            localAddress = params["address"],
            mtu = params["mtu"]?.toIntOrNull(),
            dns = params["dns"],
            rawUri = text,
        )
    }

    /**
     * The only check is that the text is a JSON object. The full text is kept as customConfigJson,
     * and the name comes from "remark", then "ps", then a default.
     */
    private fun parseCustomJson(text: String): ServerConfig {
        val root = looseJson.parseToJsonElement(text) as JsonObject
        val name = root["remark"]?.jsonPrimitive?.contentOrNull()
            ?: root["ps"]?.jsonPrimitive?.contentOrNull()
            ?: "Custom config"
        return ServerConfig(
            remark = name,
            protocol = ProtocolType.CUSTOM,
            customConfigJson = text,
            rawUri = text,
        )
    }

    private fun queryParams(uri: URI): Map<String, String> {
        // rawQuery is split before decoding, so an encoded "&" or "=" inside a value does not
        // break the pairs.
        return uri.rawQuery.orEmpty().split("&")
            .filter { it.isNotBlank() }
            .associate {
                val idx = it.indexOf('=')
                if (idx < 0) it to ""
                else {
                    val key = URLDecoder.decode(it.substring(0, idx), "UTF-8")
                    val value = URLDecoder.decode(it.substring(idx + 1), "UTF-8")
                    key to value
                }
            }
    }

    /**
     * Order of precedence: a non-blank decoded fragment, then the "remarks" parameter, then the
     * fallback.
     */
    private fun fragment(uri: URI, params: Map<String, String>, fallback: String): String {
        val f = uri.rawFragment?.let { URLDecoder.decode(it, "UTF-8") }
        if (!f.isNullOrBlank()) return f
        return params["remarks"] ?: fallback
    }

    private fun base64Decode(input: String): String {
        // Maps the URL-safe alphabet back to the standard one before decoding.
        val urlSafe = input.trim()
            .replace('-', '+')
            .replace('_', '/')
        val padded = buildString {
            append(urlSafe)
            // Pads to a multiple of 4, so a 6-character input gains "==". An input of length 4n+1
            // stays invalid, and decode throws.
            while (length % 4 != 0) append("=")
        }
        val bytes = Base64.decode(padded, Base64.DEFAULT)
        // String(bytes) uses the platform default charset, which is UTF-8 on Android.
        return String(bytes)
    }

    // Treats a literal "null" content (JSON null or the string "null") as absent.
    private fun JsonPrimitive?.contentOrNull(): String? =
        this?.content?.takeIf { it != "null" }
}
