/*
 * Turns a ServerConfig and AppSettings into an Xray-core JSON config string. build writes the
 * top-level sections in one pass: log, inbounds, outbounds, routing, DNS, policy, stats and
 * metrics. The inbounds are a TUN inbound when a file descriptor is given, and otherwise a
 * loopback SOCKS inbound plus an optional HTTP one. The proxy outbound comes from
 * buildProxyOutbound, which hands TLS, Reality and transport details to buildStreamSettings and is
 * then wrapped by withMux; when fragmentation is on, an extra freedom outbound is appended and the
 * proxy dials through it. Routing and outbound order work together, because Xray sends traffic
 * that matches no rule to the first outbound.
 */
package com.quadefen.android.vpn.xray

import com.quadefen.android.data.model.AppSettings
import com.quadefen.android.data.model.CoreLogLevel
import com.quadefen.android.data.model.DnsType
import com.quadefen.android.data.model.DomainStrategy
import com.quadefen.android.data.model.FragmentationPacket
import com.quadefen.android.data.model.FragmentationType
import com.quadefen.android.data.model.InboundAuthMode
import com.quadefen.android.data.model.MuxQuicHandling
import com.quadefen.android.data.model.ProtocolType
import com.quadefen.android.data.model.RoutingOrder
import com.quadefen.android.data.model.ServerConfig

import java.net.URI

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Генерирует JSON-конфиг Xray-core из ServerConfig и AppSettings.
 *
 * В VPN-режиме (передан tunFd) inbound — TUN, иначе — локальные SOCKS/HTTP-инбаунды.
 */
object XrayConfigBuilder {

    /**
     * Thrown by buildProxyOutbound for HYSTERIA2, and for a CUSTOM server whose JSON is missing,
     * unparsable or not an object. Nothing here catches it, so it escapes from both build and
     * buildOutboundOnlyConfig.
     */
    class UnsupportedProtocolException(message: String) : Exception(message)

    /**
     * @param graceMode true — direct разрешён только для [GraceWhitelistDomains.ALL],
     *   всё остальное уходит в blackhole.
     */
    fun build(
        server: ServerConfig,
        settings: AppSettings,
        tunFd: Int?,
        metricsPort: Int,
        graceMode: Boolean = false,
    ): String {
        return buildJsonObject {
            // env is emitted only in VPN mode, where the core's TUN inbound takes the descriptor
            // from it; the value is written as a string, hence toString.
            if (tunFd != null) {
                putJsonObject("env") {
                    put("xray.tun.fd", tunFd.toString())
                }
            }

            putJsonObject("log") {
                put(
                    "loglevel",
                    when (settings.coreLogLevel) {
                        CoreLogLevel.NONE -> "none"
                        CoreLogLevel.DEBUG -> "debug"
                        CoreLogLevel.INFO -> "info"
                        CoreLogLevel.WARNING -> "warning"
                        CoreLogLevel.ERROR -> "error"
                        // AUTO has no core level of its own and is written as warning, the same as
                        // WARNING.
                        CoreLogLevel.AUTO -> "warning"
                    },
                )
            }

            putJsonArray("inbounds") {
                // The same tunFd test as env picks the inbound set, so env and the TUN inbound
                // always appear together.
                addInbounds(settings, tunFd != null)
            }

            // When fragmentation is on, this tag is both the name of the extra freedom outbound
            // added below and the dialerProxy written into the proxy's streamSettings; null turns
            // off both.
            val fragTag = if (settings.useFragmentation) "fragment-out" else null

            putJsonArray("outbounds") {
                // Mux is applied after the outbound is built, so it covers every protocol branch,
                // including CUSTOM.
                val proxyOut = withMux(buildProxyOutbound(server, fragTag), settings)
                val directOut = buildJsonObject {
                    put("tag", "direct")
                    put("protocol", "freedom")
                }
                val blockOut = buildJsonObject {
                    put("tag", "block")
                    put("protocol", "blackhole")
                }
                // Grace-режим: blackhole идёт первым, поэтому всё, что не попало
                // в правила [buildGraceRouting], блокируется.
                if (graceMode) {
                    // Direct and proxy are still listed after block, so the whitelist rule has a
                    // direct outbound to target.
                    add(blockOut)
                    add(directOut)
                    add(proxyOut)
                } else if (settings.globalProxyEnabled) {
                    add(proxyOut)
                    add(directOut)
                    add(blockOut)
                } else {
                    add(directOut)
                    add(proxyOut)
                    add(blockOut)
                }
                // The fragment outbound is appended last, so it never becomes the default route.
                if (fragTag != null) {
                    add(buildFragmentOutbound(settings, fragTag))
                }
            }

            // Grace routing ignores every user setting, including domain strategy and excluded
            // routes, while DNS is still built from settings.
            put("routing", if (graceMode) buildGraceRouting() else buildRouting(settings))
            put("dns", buildDns(settings))

            // Level 0 is the default user level, and none of the inbounds here set one, so these
            // timeouts in seconds apply to their connections; the system flags turn on per-inbound
            // and per-outbound traffic counters.
            putJsonObject("policy") {
                putJsonObject("levels") {
                    putJsonObject("0") {
                        put("handshake", 4)
                        put("connIdle", 300)
                        put("uplinkOnly", 1)
                        put("downlinkOnly", 1)
                    }
                }
                putJsonObject("system") {
                    put("statsInboundUplink", true)
                    put("statsInboundDownlink", true)
                    put("statsOutboundUplink", true)
                    put("statsOutboundDownlink", true)
                }
            }

            // The empty stats object is still needed to enable the counters requested in
            // policy.system; metrics serves them on loopback at metricsPort.
            putJsonObject("stats") {}

            putJsonObject("metrics") {
                put("listen", "127.0.0.1:$metricsPort")
            }
        }.toString()
    }

    /** Конфиг только с прокси-outbound'ом сервера. */
    fun buildOutboundOnlyConfig(server: ServerConfig): String {
        return buildJsonObject {
            putJsonArray("outbounds") {
                // Passes no fragment tag and skips withMux, so the result holds only the bare
                // proxy outbound; the same exceptions as in build can escape.
                add(buildProxyOutbound(server, fragmentTag = null))
            }
        }.toString()
    }

    /**
     * VPN mode adds only the TUN inbound and returns early, so no local SOCKS or HTTP port is
     * opened. Otherwise a loopback SOCKS inbound is always added, and HTTP only when
     * httpInboundEnabled is set.
     */
    private fun JsonArrayBuilder.addInbounds(settings: AppSettings, isVpnMode: Boolean) {
        if (isVpnMode) {
            add(buildJsonObject {
                put("tag", "tun-in")
                put("protocol", "tun")
                // Port is fixed at 0, and the MTU comes from xrayTunMtu unchanged.
                put("port", 0)
                putJsonObject("settings") {
                    put("name", "xray-tun0")
                    put("mtu", settings.xrayTunMtu)
                }
                putSniffing()
            })
            return
        }

        add(buildJsonObject {
            put("tag", "socks-in")
            put("protocol", "socks")
            put("listen", "127.0.0.1")
            put("port", settings.socksPort)
            putJsonObject("settings") {
                put("udp", true)
                // Only MANUAL writes credentials, as a single account, and empty user or password
                // strings are written as they are; every other mode falls to noauth.
                if (settings.socksAuthMode == InboundAuthMode.MANUAL) {
                    put("auth", "password")
                    putJsonArray("accounts") {
                        add(buildJsonObject {
                            put("user", settings.socksUser)
                            put("pass", settings.socksPassword)
                        })
                    }
                } else {
                    put("auth", "noauth")
                }
            }
            putSniffing()
        })

        if (settings.httpInboundEnabled) {
            add(buildJsonObject {
                put("tag", "http-in")
                put("protocol", "http")
                put("listen", "127.0.0.1")
                put("port", settings.httpPort)
                // Unlike SOCKS, non-MANUAL HTTP auth leaves out the settings object entirely
                // instead of writing an explicit mode.
                if (settings.httpAuthMode == InboundAuthMode.MANUAL) {
                    putJsonObject("settings") {
                        putJsonArray("accounts") {
                            add(buildJsonObject {
                                put("user", settings.httpUser)
                                put("pass", settings.httpPassword)
                            })
                        }
                    }
                }
                putSniffing()
            })
        }
    }

    /**
     * Sniffing reads the domain from the HTTP Host header or TLS SNI and overrides the
     * destination. This lets domain rules in routing match traffic that reaches the inbound only
     * as an IP, as TUN traffic does.
     */
    private fun JsonObjectBuilder.putSniffing() {
        putJsonObject("sniffing") {
            put("enabled", true)
            putJsonArray("destOverride") {
                add("http")
                add("tls")
            }
        }
    }

    // ── Mux ───────────────────────────────────────────────────────────────────

    private fun withMux(outbound: JsonObject, settings: AppSettings): JsonObject {
        // Returns the same object untouched when mux is off. Otherwise every key is copied into a
        // new object and mux is put last, so a mux key already present in a CUSTOM outbound is
        // replaced.
        if (!settings.useMux) return outbound
        return buildJsonObject {
            outbound.forEach { (key, value) -> put(key, value) }
            putJsonObject("mux") {
                put("enabled", true)
                put("concurrency", settings.muxTcpConcurrency)
                put("xudpConcurrency", settings.muxXudpConcurrency)
                put(
                    "xudpProxyUDP443",
                    when (settings.muxQuicHandling) {
                        MuxQuicHandling.REJECT -> "reject"
                        MuxQuicHandling.ALLOW -> "allow"
                        MuxQuicHandling.SKIP -> "skip"
                    },
                )
            }
        }
    }

    // ── Outbounds ─────────────────────────────────────────────────────────────

    private fun buildProxyOutbound(
        server: ServerConfig,
        fragmentTag: String?,
    ): JsonObject = when (server.protocol) {
        // A null userId becomes an empty string instead of failing. encryption defaults to none,
        // and flow is written only when non-blank, so an empty flow never reaches the core.
        ProtocolType.VLESS -> buildJsonObject {
            put("tag", "proxy")
            put("protocol", "vless")
            putJsonObject("settings") {
                putJsonArray("vnext") {
                    add(buildJsonObject {
                        put("address", server.address)
                        put("port", server.port)
                        putJsonArray("users") {
                            add(buildJsonObject {
                                put("id", server.userId ?: "")
                                put("encryption", server.method ?: "none")
                                if (!server.flow.isNullOrBlank()) {
                                    put("flow", server.flow)
                                }
                            })
                        }
                    })
                }
            }
            put("streamSettings", buildStreamSettings(server, fragmentTag))
        }

        // Same vnext layout as VLESS, but method maps to security, defaulting to auto, and there
        // is no flow.
        ProtocolType.VMESS -> buildJsonObject {
            put("tag", "proxy")
            put("protocol", "vmess")
            putJsonObject("settings") {
                putJsonArray("vnext") {
                    add(buildJsonObject {
                        put("address", server.address)
                        put("port", server.port)
                        putJsonArray("users") {
                            add(buildJsonObject {
                                put("id", server.userId ?: "")
                                put("security", server.method ?: "auto")
                            })
                        }
                    })
                }
            }
            put("streamSettings", buildStreamSettings(server, fragmentTag))
        }

        // userId is reused as the Trojan password.
        ProtocolType.TROJAN -> buildJsonObject {
            put("tag", "proxy")
            put("protocol", "trojan")
            putJsonObject("settings") {
                putJsonArray("servers") {
                    add(buildJsonObject {
                        put("address", server.address)
                        put("port", server.port)
                        put("password", server.userId ?: "")
                    })
                }
            }
            put("streamSettings", buildStreamSettings(server, fragmentTag))
        }

        // This branch, SOCKS and WireGuard write no streamSettings, so the fragment dialerProxy is
        // never attached to them even when fragTag is set. Here userId is the password and method
        // is the cipher, defaulting to aes-256-gcm.
        ProtocolType.SHADOWSOCKS -> buildJsonObject {
            put("tag", "proxy")
            put("protocol", "shadowsocks")
            putJsonObject("settings") {
                putJsonArray("servers") {
                    add(buildJsonObject {
                        put("address", server.address)
                        put("port", server.port)
                        put("method", server.method ?: "aes-256-gcm")
                        put("password", server.userId ?: "")
                    })
                }
            }
        }

        // userId is the login and method the password. The users array is left out when userId is
        // blank, which gives an unauthenticated upstream.
        ProtocolType.SOCKS -> buildJsonObject {
            put("tag", "proxy")
            put("protocol", "socks")
            putJsonObject("settings") {
                putJsonArray("servers") {
                    add(buildJsonObject {
                        put("address", server.address)
                        put("port", server.port)
                        if (!server.userId.isNullOrBlank()) {
                            putJsonArray("users") {
                                add(buildJsonObject {
                                    put("user", server.userId)
                                    put("pass", server.method ?: "")
                                })
                            }
                        }
                    })
                }
            }
        }

        // Address and port are joined into a single endpoint string. Missing keys become empty
        // strings, localAddress and mtu fall back to fixed defaults, and the preshared key is
        // written only when non-blank.
        ProtocolType.WIREGUARD -> buildJsonObject {
            put("tag", "proxy")
            put("protocol", "wireguard")
            putJsonObject("settings") {
                put("secretKey", server.privateKey ?: "")
                putJsonArray("address") {
                    add(server.localAddress ?: "10.0.0.2/32")
                }
                putJsonArray("peers") {
                    add(buildJsonObject {
                        put("publicKey", server.peerPublicKey ?: "")
                        if (!server.presharedKey.isNullOrBlank()) {
                            put("preSharedKey", server.presharedKey)
                        }
                        put("endpoint", "${server.address}:${server.port}")
                    })
                }
                put("mtu", server.mtu ?: 1420)
            }
        }

        // Thrown rather than skipped, so the caller learns that no config can be produced for this
        // server.
        ProtocolType.HYSTERIA2 -> throw UnsupportedProtocolException(
            "Hysteria2 — не протокол Xray-core, нужен sing-box"
        )

        // runCatching swallows parse errors, and valid JSON that is not an object, such as an
        // array, fails the cast, so both cases end in the same exception. After copying, the tag
        // is forced to proxy, overriding any tag in the user JSON, so routing rules that target
        // proxy still reach it.
        ProtocolType.CUSTOM -> {
            val parsed = server.customConfigJson
                ?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() }
            val obj = parsed as? JsonObject
                ?: throw UnsupportedProtocolException(
                    "CUSTOM-сервер без валидного customConfigJson"
                )
            buildJsonObject {
                obj.forEach { (key, value) -> put(key, value) }
                put("tag", "proxy")
            }
        }
    }

    private fun buildStreamSettings(
        server: ServerConfig,
        fragmentTag: String?,
    ): JsonObject {
        // Null network and security default to tcp and none. Values are compared exactly as given,
        // so only the exact lowercase strings below select extra settings.
        val finalNetwork = server.network ?: "tcp"
        val finalSecurity = server.security ?: "none"

        return buildJsonObject {
            put("network", finalNetwork)
            put("security", finalSecurity)
            // dialerProxy makes the proxy connection go out through the fragment outbound instead
            // of dialing directly.
            if (fragmentTag != null) {
                putJsonObject("sockopt") {
                    put("dialerProxy", fragmentTag)
                }
            }

            // 1. TLS / Reality Security
            if (finalSecurity == "tls") {
                putJsonObject("tlsSettings") {
                    server.sni?.let { put("serverName", it) }
                    server.fingerprint?.let { put("fingerprint", it) }
                    // ALPN — список через запятую или перевод строки; в конфиг уходит массивом.
                    server.alpn?.let { alpn ->
                        putJsonArray("alpn") {
                            // For example, "h2, http/1.1" becomes ["h2", "http/1.1"]; a blank alpn
                            // still writes the key, as an empty array.
                            splitList(alpn).forEach { add(it) }
                        }
                    }
                }
            } else if (finalSecurity == "reality") {
                // spiderX is always written, as an empty string when unset, while the other
                // Reality fields appear only when non-null.
                putJsonObject("realitySettings") {
                    server.sni?.let { put("serverName", it) }
                    server.fingerprint?.let { put("fingerprint", it) }
                    server.publicKey?.let { put("publicKey", it) }
                    server.shortId?.let { put("shortId", it) }
                    put("spiderX", server.spiderX ?: "")
                }
            }

            // 2. Transport Protocols
            when (finalNetwork) {
                "ws" -> {
                    // Networks other than ws, grpc, h2 and http, including the default tcp, get no
                    // transport block. For ws the path defaults to / and host, when set, becomes a
                    // Host header.
                    putJsonObject("wsSettings") {
                        put("path", server.path ?: "/")
                        server.host?.let {
                            putJsonObject("headers") {
                                put("Host", it)
                            }
                        }
                    }
                }
                "grpc" -> {
                    putJsonObject("grpcSettings") {
                        put("serviceName", server.serviceName ?: "")
                        put("idle_timeout", 15)
                        put("health_check_timeout", 20)
                        put("permit_without_stream", true)
                    }
                }
                "h2", "http" -> {
                    // h2 and http share httpSettings, where host is an array holding the single
                    // host value.
                    putJsonObject("httpSettings") {
                        put("path", server.path ?: "/")
                        server.host?.let {
                            putJsonArray("host") {
                                add(it)
                            }
                        }
                    }
                }
            }
        }
    }

    // ── Fragmentation ────────────────────────────────────────────────────────

    private fun buildFragmentOutbound(
        settings: AppSettings,
        tag: String,
    ): JsonObject {
        // A freedom outbound whose fragment settings split the outgoing packets; the proxy reaches
        // it only through dialerProxy.
        return buildJsonObject {
            put("tag", tag)
            put("protocol", "freedom")
            putJsonObject("settings") {
                put("fragment", buildFragmentSettings(settings))
            }
        }
    }

    private fun buildFragmentSettings(settings: AppSettings): JsonObject {
        // Advanced options are used only when the type is ADVANCED, the text is non-blank and it
        // parses to a JSON object. Broken JSON makes the parser throw, and an array makes
        // .jsonObject throw; both are caught by runCatching, and the simple settings below are
        // used instead.
        if (settings.fragmentationType == FragmentationType.ADVANCED &&
            settings.fragmentationAdvancedOptions.isNotBlank()
        ) {
            val parsed = runCatching {
                Json.parseToJsonElement(settings.fragmentationAdvancedOptions).jsonObject
            }.getOrNull()
            if (parsed != null) return parsed
        }

        return buildJsonObject {
            put(
                "packets",
                when (settings.fragmentationPacket) {
                    FragmentationPacket.TLSHELLO -> "tlshello"
                    FragmentationPacket.RANGE_1_3 -> "1-3"
                },
            )
            // Each field is checked separately, so one bad value falls back to its own default
            // without affecting the others.
            put("length", normalizedIntRange(settings.fragmentationLength, "50-100"))
            put("interval", normalizedIntRange(settings.fragmentationInterval, "10-20"))
            put("maxSplit", normalizedIntRange(settings.fragmentationMaxSplit, "100-200"))
        }
    }

    // Допускается число или диапазон "N-M" (после trim); иначе — fallback.
    private fun normalizedIntRange(text: String, fallback: String): String {
        val trimmed = text.trim()
        // For example, " 20-40 " gives "20-40" and "7" stays "7", while "20 - 40" fails both tests
        // and returns the fallback.
        return if (trimmed.toIntOrNull() != null || intRangeRegex.matches(trimmed)) trimmed else fallback
    }

    /**
     * The whole string must be two runs of digits joined by one hyphen, with no spaces.
     */
    private val intRangeRegex = Regex("""^\d+-\d+$""")

    // ── Routing ───────────────────────────────────────────────────────────────

    /**
     * Routing grace-режима: в direct идут только домены [GraceWhitelistDomains.ALL],
     * остальное попадает в первый outbound (blackhole).
     */
    private fun buildGraceRouting(): JsonObject = buildJsonObject {
        putJsonArray("rules") {
            // When the whitelist is empty the rules array stays empty, and every connection falls
            // to the first outbound, blackhole.
            if (GraceWhitelistDomains.ALL.isNotEmpty()) {
                add(
                    buildJsonObject {
                        put("type", "field")
                        put("outboundTag", "direct")
                        putJsonArray("domain") {
                            GraceWhitelistDomains.ALL.forEach { add(it) }
                        }
                    }
                )
            }
        }
    }

    /**
     * Rules are matched top to bottom and the first match wins. So the fixed rules (excluded IPs
     * to direct, ad domains to block, bypass domains to direct) always come before the user
     * groups.
     */
    private fun buildRouting(settings: AppSettings): JsonObject {
        return buildJsonObject {
            put(
                "domainStrategy",
                when (settings.domainStrategy) {
                    DomainStrategy.AS_IS -> "AsIs"
                    DomainStrategy.IP_IF_NON_MATCH -> "IPIfNonMatch"
                    DomainStrategy.IP_ON_DEMAND -> "IPOnDemand"
                },
            )
            putJsonArray("rules") {
                if (settings.excludedRoutes.isNotEmpty()) {
                    add(buildJsonObject {
                        put("type", "field")
                        put("outboundTag", "direct")
                        putJsonArray("ip") {
                            settings.excludedRoutes.forEach { add(it) }
                        }
                    })
                }

                if (settings.adBlockingEnabled) {
                    add(buildJsonObject {
                        put("type", "field")
                        put("outboundTag", "block")
                        putJsonArray("domain") {
                            AdBlockDomains.DOMAINS.forEach { add(it) }
                        }
                    })
                }

                addDirectBypassRule(settings)

                // Returning from the lambda skips only the user groups; the fixed rules above are
                // already in the array.
                if (!settings.useRouting) return@putJsonArray

                // The enum fixes which group is matched first, so an entry listed in several
                // groups goes to whichever group comes earliest.
                val orderedGroups = when (settings.routingOrder) {
                    RoutingOrder.BLOCK_PROXY_DIRECT -> listOf(
                        "block" to settings.blockRules,
                        "proxy" to settings.proxyRules,
                        "direct" to settings.directRules,
                    )
                    RoutingOrder.BLOCK_DIRECT_PROXY -> listOf(
                        "block" to settings.blockRules,
                        "direct" to settings.directRules,
                        "proxy" to settings.proxyRules,
                    )
                    RoutingOrder.PROXY_DIRECT_BLOCK -> listOf(
                        "proxy" to settings.proxyRules,
                        "direct" to settings.directRules,
                        "block" to settings.blockRules,
                    )
                    RoutingOrder.PROXY_BLOCK_DIRECT -> listOf(
                        "proxy" to settings.proxyRules,
                        "block" to settings.blockRules,
                        "direct" to settings.directRules,
                    )
                    RoutingOrder.DIRECT_PROXY_BLOCK -> listOf(
                        "direct" to settings.directRules,
                        "proxy" to settings.proxyRules,
                        "block" to settings.blockRules,
                    )
                    RoutingOrder.DIRECT_BLOCK_PROXY -> listOf(
                        "direct" to settings.directRules,
                        "block" to settings.blockRules,
                        "proxy" to settings.proxyRules,
                    )
                }

                orderedGroups.forEach { (outboundTag, ruleText) ->
                    if (ruleText.isNotBlank()) {
                        addRuleGroup(outboundTag, ruleText)
                    }
                }
            }
        }
    }

    private fun JsonArrayBuilder.addDirectBypassRule(settings: AppSettings) {
        // The three preset lists are added as they are, while custom entries lose geosite: and
        // geoip: rules. distinct keeps the first occurrence, so the order follows the lists as
        // added.
        val directDomains = buildList {
            addAll(settings.directBypassBankDomains)
            addAll(settings.directBypassGosuslugiDomains)
            addAll(settings.directBypassYandexDomains)
            settings.directBypassCustomDomains.forEach { entry ->
                if (!isUnsupportedGeoDataRule(entry)) add(entry)
            }
        }.distinct()

        // No rule is written when every list is empty, so an empty domain array is never added.
        if (directDomains.isEmpty()) return
        add(
            buildJsonObject {
                put("type", "field")
                put("outboundTag", "direct")
                putJsonArray("domain") {
                    directDomains.forEach { add(it) }
                }
            }
        )
    }

    private fun JsonArrayBuilder.addRuleGroup(outboundTag: String, ruleText: String) {
        val domains = mutableListOf<String>()
        val ips = mutableListOf<String>()

        splitList(ruleText).forEach { entry ->
            if (isUnsupportedGeoDataRule(entry)) return@forEach
            if (looksLikeIpRule(entry)) {
                ips += entry.removePrefix("ip:")
            } else {
                domains += entry
            }
        }

        // Returns without adding anything when filtering leaves no entries.
        if (domains.isEmpty() && ips.isEmpty()) return

        add(
            buildJsonObject {
                put("type", "field")
                put("outboundTag", outboundTag)
                if (domains.isNotEmpty()) {
                    putJsonArray("domain") {
                        domains.forEach { add(it) }
                    }
                }
                if (ips.isNotEmpty()) {
                    putJsonArray("ip") {
                        ips.forEach { add(it) }
                    }
                }
            }
        )
    }

    // Правила geosite:/geoip: не поддерживаются и молча пропускаются,
    // не ломая остальную маршрутизацию.
    private val unsupportedGeoDataPrefixes = listOf("geosite:", "geoip:")

    /**
     * The prefix test is case-sensitive, so an upper-case GEOSITE: entry is kept and treated as a
     * domain.
     */
    private fun isUnsupportedGeoDataRule(entry: String): Boolean =
        unsupportedGeoDataPrefixes.any { entry.startsWith(it) }

    private val ipRulePrefixes = listOf("ip:")

    // IPv4 is digits and dots; IPv6 holds a ':'. Hex letters alone, as in "cafe.de", make a domain.
    private val ipLikeRegex = Regex("""^([0-9.]+|[0-9a-fA-F.]*:[0-9a-fA-F:.]*)(/\d+)?$""")

    private fun looksLikeIpRule(entry: String): Boolean =
        ipRulePrefixes.any { entry.startsWith(it) } || ipLikeRegex.matches(entry)

    /**
     * For example, "a.com, b.com\n\nc.com" gives [a.com, b.com, c.com]; empty pieces from doubled
     * separators are dropped.
     */
    private fun splitList(text: String): List<String> =
        text.split('\n', ',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    // ── DNS ───────────────────────────────────────────────────────────────────

    private fun buildDns(settings: AppSettings): JsonObject {
        return buildJsonObject {
            putJsonArray("servers") {
                // Remote is listed before domestic. A DoH server is written as its URL, and any
                // other type as the bare IP.
                add(dnsServerValue(settings.dnsRemoteType, settings.dnsRemoteDomain, settings.dnsRemoteIp))
                add(dnsServerValue(settings.dnsDomesticType, settings.dnsDomesticDomain, settings.dnsDomesticIp))
            }

            // hosts pins each DoH server's hostname to its configured IP, so reaching the DoH
            // server needs no DNS lookup first; the key is left out when neither type is DOH.
            val hosts = buildJsonObject {
                pinDohHost(settings.dnsRemoteType, settings.dnsRemoteDomain, settings.dnsRemoteIp)
                pinDohHost(settings.dnsDomesticType, settings.dnsDomesticDomain, settings.dnsDomesticIp)
            }
            if (hosts.isNotEmpty()) {
                put("hosts", hosts)
            }
        }
    }

    /**
     * For any type other than DOH the domain argument is ignored.
     */
    private fun dnsServerValue(type: DnsType, domain: String, ip: String): String =
        if (type != DnsType.DOH) ip else domain

    private fun JsonObjectBuilder.pinDohHost(type: DnsType, dohUrl: String, ip: String) {
        if (type != DnsType.DOH) return
        // A URL the URI parser rejects, or one without a host such as text missing a scheme, adds
        // nothing. If both servers share a host, the domestic IP, written second, replaces the
        // remote one.
        val host = runCatching { URI(dohUrl).host }.getOrNull() ?: return
        put(host, ip)
    }
}
