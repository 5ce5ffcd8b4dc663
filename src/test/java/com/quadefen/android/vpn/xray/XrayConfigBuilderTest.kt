/*
 * Builds Xray JSON with XrayConfigBuilder.build and checks the parsed tree: per-protocol proxy
 * outbounds, outbound order and grace mode, routing rule groups, fragmentation, mux, the
 * outbound-only ping config, inbounds and DNS. Every case goes through cfg, which passes a fixed
 * 9999 (it reappears as the metrics listen port) and parses the result, and the JsonObject
 * extensions read a key as an object, a list of objects, a string or a list of strings. Absence is
 * tested with `in`, since the readers fail on a missing key.
 */
package com.quadefen.android.vpn.xray

import com.quadefen.android.data.model.AppSettings
import com.quadefen.android.data.model.DnsType
import com.quadefen.android.data.model.FragmentationPacket
import com.quadefen.android.data.model.FragmentationType
import com.quadefen.android.data.model.InboundAuthMode
import com.quadefen.android.data.model.MuxQuicHandling
import com.quadefen.android.data.model.ProtocolType
import com.quadefen.android.data.model.RoutingOrder
import com.quadefen.android.data.model.ServerConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class XrayConfigBuilderTest {
    private val srv = ServerConfig(remark = "r", protocol = ProtocolType.VLESS, address = "h", port = 443)
    /**
     * Fragmentation is off in the default settings, since with it the outbound list gains
     * fragment-out and the proxy's streamSettings gain sockopt.
     */
    private val plain = AppSettings(useFragmentation = false)

    /**
     * A non-null tun builds the TUN inbound and the xray.tun.fd env entry; null builds the local
     * socks and HTTP inbounds. grace switches the config to grace mode.
     */
    private fun cfg(server: ServerConfig = srv, s: AppSettings = plain, tun: Int? = null, grace: Boolean = false) =
        Json.parseToJsonElement(XrayConfigBuilder.build(server, s, tun, 9999, grace)).jsonObject

    /**
     * getValue throws NoSuchElementException on a missing key, so these readers fail the check
     * instead of returning null.
     */
    private fun JsonObject.o(k: String) = getValue(k).jsonObject
    private fun JsonObject.l(k: String) = getValue(k).jsonArray.map { it.jsonObject }
    private fun JsonObject.s(k: String) = getValue(k).jsonPrimitive.content
    private fun JsonObject.strs(k: String) = getValue(k).jsonArray.map { it.jsonPrimitive.content }
    /**
     * first throws when no outbound carries the tag.
     */
    private fun JsonObject.out(tag: String) = l("outbounds").first { it.s("tag") == tag }
    private fun proxy(server: ServerConfig, s: AppSettings = plain) = cfg(server, s).out("proxy")
    private fun rules(s: AppSettings) = cfg(s = s).o("routing").l("rules")

    @Test
    fun protocolOutbounds() {
        // VLESS with reality over h2: the user gets encryption none and the flow, and the host
        // goes into a host list in httpSettings.
        val vless = proxy(srv.copy(userId = "u", flow = "xtls-rprx-vision", security = "reality", publicKey = "pk", network = "h2", host = "hh"))
        val vUser = vless.o("settings").l("vnext")[0].l("users")[0]
        assertEquals(listOf("u", "none", "xtls-rprx-vision"), listOf(vUser.s("id"), vUser.s("encryption"), vUser.s("flow")))
        val vStream = vless.o("streamSettings")
        assertEquals("pk", vStream.o("realitySettings").s("publicKey"))
        // With reality but no spiderX or shortId given, spiderX appears as an empty string while
        // shortId is left out.
        assertEquals("", vStream.o("realitySettings").s("spiderX"))
        assertFalse("shortId" in vStream.o("realitySettings"))
        assertEquals(listOf("hh"), vStream.o("httpSettings").strs("host"))

        // The ALPN text is split into two entries with the comma and newline dropped.
        val vmess = proxy(srv.copy(protocol = ProtocolType.VMESS, network = "ws", host = "cdn", security = "tls", alpn = "h2,\nhttp/1.1"))
        assertEquals("auto", vmess.o("settings").l("vnext")[0].l("users")[0].s("security"))
        val ws = vmess.o("streamSettings")
        // ws with no path gets "/", and the host becomes the Host header; the VMess user's
        // security defaults to auto.
        assertEquals("/", ws.o("wsSettings").s("path"))
        assertEquals("cdn", ws.o("wsSettings").o("headers").s("Host"))
        assertEquals(listOf("h2", "http/1.1"), ws.o("tlsSettings").strs("alpn"))

        val trojan = proxy(srv.copy(protocol = ProtocolType.TROJAN, userId = "pw", network = "grpc", serviceName = "svc"))
        assertEquals("pw", trojan.o("settings").l("servers")[0].s("password"))
        assertEquals("svc", trojan.o("streamSettings").o("grpcSettings").s("serviceName"))
        // Plain TCP without TLS yields streamSettings holding only network and security.
        val tcp = proxy(srv).o("streamSettings")
        assertEquals(setOf("network", "security"), tcp.keys)

        // Shadowsocks takes no streamSettings, so fragmentation cannot reach it.
        val ss = proxy(srv.copy(protocol = ProtocolType.SHADOWSOCKS, userId = "p"), AppSettings())
        assertFalse("streamSettings" in ss)
        // No method is given in the copy, and the outbound gets aes-256-gcm.
        assertEquals("aes-256-gcm", ss.o("settings").l("servers")[0].s("method"))

        // SOCKS with a null user id gets no users array; with one, the method field supplies the
        // password.
        val socks = listOf(null, "user").map { proxy(srv.copy(protocol = ProtocolType.SOCKS, userId = it, method = "pass")).o("settings").l("servers")[0] }
        assertFalse("users" in socks[0])
        assertEquals("pass", socks[1].l("users")[0].s("pass"))

        val wg = proxy(srv.copy(protocol = ProtocolType.WIREGUARD, port = 51820, privateKey = "k", presharedKey = "")).o("settings")
        assertEquals("h:51820", wg.l("peers")[0].s("endpoint"))
        assertFalse("preSharedKey" in wg.l("peers")[0])
        assertEquals(listOf("10.0.0.2/32"), wg.strs("address"))
        assertEquals(1420, wg.getValue("mtu").jsonPrimitive.int)

        val custom = proxy(srv.copy(protocol = ProtocolType.CUSTOM, customConfigJson = """{"protocol":"freedom","tag":"mine"}"""))
        // A custom outbound keeps its own protocol, but its tag is forced to proxy, the tag the
        // rules and readers look for.
        assertEquals("proxy" to "freedom", custom.s("tag") to custom.s("protocol"))
        // Hysteria2, a JSON array, malformed JSON and a missing custom JSON all raise
        // UnsupportedProtocolException.
        for (bad in listOf(srv.copy(protocol = ProtocolType.HYSTERIA2), srv.copy(protocol = ProtocolType.CUSTOM, customConfigJson = "[1]"),
            srv.copy(protocol = ProtocolType.CUSTOM, customConfigJson = "{bad"), srv.copy(protocol = ProtocolType.CUSTOM))) {
            assertThrows(XrayConfigBuilder.UnsupportedProtocolException::class.java) { cfg(bad) }
        }
    }

    @Test
    fun outboundOrderAndGraceMode() {
        fun tags(o: JsonObject) = o.l("outbounds").map { it.s("tag") }
        // Xray sends unmatched traffic to the first outbound, so this order sets the default:
        // proxy normally, direct when global proxy is off; fragment-out comes last when
        // fragmentation is on.
        assertEquals(listOf("proxy", "direct", "block", "fragment-out"), tags(cfg(s = AppSettings())))
        assertEquals(listOf("direct", "proxy", "block"), tags(cfg(s = plain.copy(globalProxyEnabled = false))))
        // Grace mode: blackhole first and only the whitelist goes direct, whatever the settings say.
        val grace = cfg(s = plain.copy(adBlockingEnabled = true, proxyRules = "p.com"), grace = true)
        assertEquals(listOf("block", "direct", "proxy"), tags(grace))
        val routing = grace.o("routing")
        // domainStrategy is left out, and the only rule sends GraceWhitelistDomains.ALL direct in
        // that list's order.
        assertFalse("domainStrategy" in routing)
        assertEquals(1, routing.l("rules").size)
        assertEquals("direct", routing.l("rules")[0].s("outboundTag"))
        assertEquals(GraceWhitelistDomains.ALL, routing.l("rules")[0].strs("domain"))
    }

    @Test
    fun routingRules() {
        val r = rules(plain.copy(
            adBlockingEnabled = true, excludedRoutes = listOf("10.0.0.0/8"),
            directBypassBankDomains = setOf("domain:a.ru"), directBypassYandexDomains = setOf("domain:a.ru", "domain:ya.ru"),
            directBypassCustomDomains = setOf("geosite:ru", "b.ru"),
            proxyRules = "p.com, 1.2.3.0/24\nip:2001:db8::/32,geoip:ru,cafe.de", directRules = "geosite:cn", blockRules = "x.com",
        ))
        // Groups come as excluded routes direct, ad blocking, merged bypass domains direct, then
        // user groups; geosite: and geoip: entries are dropped, so directRules' only entry makes
        // no direct group.
        assertEquals(listOf("direct", "block", "direct", "block", "proxy"), r.map { it.s("outboundTag") })
        assertEquals(listOf("10.0.0.0/8"), r[0].strs("ip"))
        assertEquals(AdBlockDomains.DOMAINS, r[1].strs("domain"))
        // Bank, Yandex and custom sets are merged in that order with duplicates removed, so
        // domain:a.ru appears once.
        assertEquals(listOf("domain:a.ru", "domain:ya.ru", "b.ru"), r[2].strs("domain"))
        // Proxy rules are split on commas and newlines; hostnames go to domain and CIDRs to ip
        // with an ip: prefix stripped, while geoip:ru is dropped.
        assertEquals(listOf("p.com", "cafe.de"), r[4].strs("domain"))
        assertEquals(listOf("1.2.3.0/24", "2001:db8::/32"), r[4].strs("ip"))
        assertEquals("IPIfNonMatch", cfg().o("routing").s("domainStrategy"))

        // User rules only with routing on; nothing to bypass or exclude adds no rule.
        assertEquals(1, rules(plain.copy(useRouting = false, proxyRules = "p.com")).size)
        assertTrue(rules(plain.copy(excludedRoutes = emptyList(), directBypassCustomDomains = setOf("geoip:ru"))).isEmpty())

        // An order named A_B_C must yield rule groups tagged a, b, c in that order, for every
        // RoutingOrder value.
        RoutingOrder.values().forEach { order ->
            val groups = rules(plain.copy(excludedRoutes = emptyList(), routingOrder = order, proxyRules = "p.com", directRules = "d.com", blockRules = "b.com"))
            assertEquals(order.name, order.name.lowercase().split('_'), groups.map { it.s("outboundTag") })
        }
    }

    @Test
    fun fragmentation() {
        // RANGE_1_3 gives packets "1-3", and spaces around the length and interval ranges are
        // removed.
        val on = cfg(s = AppSettings(fragmentationPacket = FragmentationPacket.RANGE_1_3, fragmentationLength = " 30-60 ",
            fragmentationInterval = "10 - 20", fragmentationMaxSplit = "7"))
        // The proxy dials through fragment-out via sockopt.dialerProxy.
        assertEquals("fragment-out", on.out("proxy").o("streamSettings").o("sockopt").s("dialerProxy"))
        val frag = on.out("fragment-out").o("settings").o("fragment")
        assertEquals(listOf("1-3", "30-60", "10-20", "7"), listOf("packets", "length", "interval", "maxSplit").map { frag.s(it) })

        fun advanced(text: String) = cfg(s = AppSettings(fragmentationType = FragmentationType.ADVANCED, fragmentationAdvancedOptions = text))
            .out("fragment-out").o("settings").o("fragment")
        // Advanced options that parse to an object are used as given; anything else, here a JSON
        // array, falls back to a fragment whose packets is tlshello.
        assertEquals(Json.parseToJsonElement("""{"packets":"1-1","length":"3"}"""), advanced("""{"packets":"1-1","length":"3"}"""))
        assertEquals("tlshello", advanced("[1]").s("packets"))
        assertFalse("sockopt" in cfg().out("proxy").o("streamSettings"))
    }

    @Test
    fun muxAndOutboundOnlyConfig() {
        val mux = plain.copy(useMux = true, muxTcpConcurrency = 4, muxXudpConcurrency = 2, muxQuicHandling = MuxQuicHandling.REJECT)
        val m = proxy(srv, mux).o("mux")
        // Values are compared as text, so true, 4 and 2 are read as strings; REJECT maps to
        // reject.
        assertEquals(listOf("true", "4", "2", "reject"), listOf("enabled", "concurrency", "xudpConcurrency", "xudpProxyUDP443").map { m.s(it) })
        assertFalse("mux" in proxy(srv))
        // A custom outbound's own mux is replaced by the settings' one.
        assertEquals("true", proxy(srv.copy(protocol = ProtocolType.CUSTOM, customConfigJson = """{"mux":{"enabled":false}}"""), mux).o("mux").s("enabled"))

        // The ping config takes no settings and holds only the proxy outbound, without the
        // fragmentation sockopt.
        val ping = Json.parseToJsonElement(XrayConfigBuilder.buildOutboundOnlyConfig(srv)).jsonObject
        assertEquals(setOf("outbounds"), ping.keys)
        assertEquals(listOf("proxy"), ping.l("outbounds").map { it.s("tag") })
        assertFalse("sockopt" in ping.l("outbounds")[0].o("streamSettings"))
    }

    @Test
    fun inbounds() {
        // With a TUN fd only the tun inbound is built, even with the HTTP inbound enabled, and its
        // mtu comes from xrayTunMtu.
        val vpn = cfg(s = AppSettings(xrayTunMtu = 1500, httpInboundEnabled = true), tun = 42)
        assertEquals("42", vpn.o("env").s("xray.tun.fd"))
        assertEquals(listOf("tun"), vpn.l("inbounds").map { it.s("protocol") })
        assertEquals("1500", vpn.l("inbounds")[0].o("settings").s("mtu"))
        assertEquals("127.0.0.1:9999", vpn.o("metrics").s("listen"))
        assertEquals("warning", vpn.o("log").s("loglevel"))

        val local = cfg(s = plain.copy(socksPort = 1080, httpInboundEnabled = true, httpPort = 8080))
        assertFalse("env" in local)
        val (socks, http) = local.l("inbounds")
        assertEquals(listOf("127.0.0.1", "1080", "noauth"), listOf(socks.s("listen"), socks.s("port"), socks.o("settings").s("auth")))
        assertEquals("8080", http.s("port"))
        assertFalse("settings" in http)
        assertEquals(1, cfg().l("inbounds").size)

        // MANUAL auth switches socks to password auth and gives each inbound one account from the
        // settings.
        val manual = cfg(s = plain.copy(socksAuthMode = InboundAuthMode.MANUAL, socksUser = "su", socksPassword = "sp",
            httpInboundEnabled = true, httpAuthMode = InboundAuthMode.MANUAL, httpUser = "hu", httpPassword = "hp")).l("inbounds")
        assertEquals("password", manual[0].o("settings").s("auth"))
        assertEquals(listOf("su", "sp"), manual[0].o("settings").l("accounts")[0].let { listOf(it.s("user"), it.s("pass")) })
        assertEquals(listOf("hu", "hp"), manual[1].o("settings").l("accounts")[0].let { listOf(it.s("user"), it.s("pass")) })
    }

    @Test
    fun dns() {
        // The default DoH servers come with hosts entries mapping their hostnames to IPs, so the
        // DNS servers' own names need no lookup.
        val doh = cfg().o("dns")
        assertEquals(listOf("https://cloudflare-dns.com/dns-query", "https://dns.google/dns-query"), doh.strs("servers"))
        assertEquals(mapOf("cloudflare-dns.com" to "1.1.1.1", "dns.google" to "8.8.8.8"), doh.o("hosts").mapValues { it.value.jsonPrimitive.content })

        // DoU lists bare IPs and needs no hosts.
        val dou = cfg(s = plain.copy(dnsRemoteType = DnsType.DOU, dnsDomesticType = DnsType.DOU)).o("dns")
        assertEquals(listOf("1.1.1.1", "8.8.8.8"), dou.strs("servers"))
        assertFalse("hosts" in dou)
        // Both DoH URLs on one host: the domestic IP is pinned last and wins.
        val shared = cfg(s = plain.copy(dnsDomesticDomain = "https://cloudflare-dns.com/x", dnsDomesticIp = "9.9.9.9")).o("dns")
        assertEquals(setOf("cloudflare-dns.com"), shared.o("hosts").keys)
        assertEquals("9.9.9.9", shared.o("hosts").s("cloudflare-dns.com"))
    }
}
