/*
 * Feeds ConfigUriParser share links and subscription bodies, then checks the fields and defaults
 * it fills in. The tests cover each URI scheme, both Base64 alphabets with and without padding,
 * failure on malformed input, and subscription bodies whose unreadable lines are dropped.
 */
package com.quadefen.android.data.parser

import com.quadefen.android.AppHostRunner
import com.quadefen.android.data.model.ProtocolType
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Robolectric for android.util.Base64, which the parser decodes with. */
@RunWith(AppHostRunner::class)
class ConfigUriParserTest {
    /**
     * Standard alphabet with '=' padding.
     */
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    /**
     * URL-safe alphabet with no padding, the other form the parser must accept.
     */
    private fun urlB64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())
    private fun ok(uri: String) = ConfigUriParser.parse(uri).getOrThrow()

    @Test
    fun uriSchemes() {
        // The surrounding spaces are trimmed, and the fragment and path are percent-decoded.
        // method is "none" because VLESS takes no cipher.
        val vless = ok(" vless://id@h:8443?type=ws&security=tls&path=%2Fp&flow=f#My%20Server ")
        assertEquals(listOf("My Server", "h", "id", "ws", "tls", "/p", "f", "none"),
            listOf(vless.remark, vless.address, vless.userId, vless.network, vless.security, vless.path, vless.flow, vless.method))
        assertEquals(8443, vless.port)
        // With no port the default is 443, with no type the network is tcp, and the remarks query
        // parameter stands in when there is no fragment.
        val bare = ok("vless://id@h?remarks=R")
        assertEquals(listOf("R", "tcp", "none"), listOf(bare.remark, bare.network, bare.security))
        assertEquals(443, bare.port)
        // An empty fragment falls back to the default name.
        assertEquals("VLESS server", ok("vless://id@h#").remark)

        val trojan = ok("trojan://pw@h")
        // Trojan defaults security to tls, where VLESS defaults to none.
        assertEquals(listOf(ProtocolType.TROJAN, "pw", "tls", 443), listOf(trojan.protocol, trojan.userId, trojan.security, trojan.port))

        // Both scheme spellings map to the same protocol.
        for (scheme in listOf("hysteria2", "hy2")) {
            val hy = ok("$scheme://pw@h:4443?obfs=salamander&obfs-password=o#H")
            assertEquals(listOf(ProtocolType.HYSTERIA2, "pw", 4443, "salamander", "o"), listOf(hy.protocol, hy.userId, hy.port, hy.obfs, hy.obfsPassword))
        }

        // The key in the user part wins over the publickey parameter, and the address is
        // percent-decoded. The port defaults to 51820.
        val wg = ok("wireguard://PUB@h?privatekey=K&publickey=OTHER&address=10.0.0.2%2F32&mtu=1280")
        assertEquals(listOf(51820, "PUB", "K", "10.0.0.2/32", 1280), listOf(wg.port, wg.peerPublicKey, wg.privateKey, wg.localAddress, wg.mtu))
        // With no user part, the publickey parameter is used.
        assertEquals("P", ok("wireguard://h:1?publickey=P").peerPublicKey)

        // Input that is a JSON object is taken as a custom config: its remark comes from "ps" and
        // the whole text is kept.
        val custom = """{"ps":"C","outbounds":[]}"""
        val c = ok(custom)
        assertEquals(listOf(ProtocolType.CUSTOM, "C", custom), listOf(c.protocol, c.remark, c.customConfigJson))
        // With no "ps", the remark is the fixed default.
        assertEquals("Custom config", ok("{}").remark)
    }

    @Test
    fun base64Variants() {
        // "p>?~w" encodes with '/' in the standard and '_' in the URL-safe alphabet.
        val auth = "aes-256-gcm:p>?~w"
        // The same credentials in both Base64 alphabets must decode the same.
        for (enc in listOf(b64(auth), urlB64(auth))) {
            val ss = ok("ss://$enc@h:1234#S%20S")
            assertEquals(listOf("aes-256-gcm", "p>?~w", "h", 1234, "S S"), listOf(ss.method, ss.userId, ss.address, ss.port, ss.remark))
            // A "/" after the port and a plugin query leave the port untouched.
            assertEquals(1234, ok("ss://$enc@h:1234/?plugin=obfs-local%3Bobfs%3Dhttp#S").port)
        }
        // Here the whole link is encoded, not just the credentials. The port "x" is not a number,
        // so it falls back to 8388, and with no fragment the remark is the default.
        val whole = ok("ss://" + b64("chacha20:pw@h:x"))
        assertEquals(listOf("chacha20", "pw", "h", 8388, "Shadowsocks server"), listOf(whole.method, whole.userId, whole.address, whole.port, whole.remark))

        // The port arrives as a string and is parsed to 8080. The string "null" for sni becomes a
        // real null, and for grpc the path also fills serviceName.
        val json = """{"ps":"V?>","add":"h","port":"8080","id":"i","net":"grpc","path":"svc","tls":"tls","sni":"null"}"""
        for (enc in listOf(b64(json), urlB64(json))) {
            val vm = ok("vmess://$enc")
            assertEquals(listOf("V?>", "h", 8080, "i", "grpc", "svc", "svc", "tls", null),
                listOf(vm.remark, vm.address, vm.port, vm.userId, vm.network, vm.path, vm.serviceName, vm.security, vm.sni))
        }
    }

    @Test
    fun brokenInputFails() {
        // Each input must fail: empty, an unknown scheme, a space in the host, VMess JSON that is
        // an array or broken, Shadowsocks credentials with no colon or with no host, and broken
        // custom JSON.
        listOf("", "http://h", "vless://id@h h", "vmess://" + b64("[1]"), "vmess://" + b64("{bad"),
            "ss://" + b64("nocolon") + "@h:1", "ss://" + b64("m:p"), "{broken").forEach {
            assertTrue(it, ConfigUriParser.parse(it).isFailure)
        }
    }

    @Test
    fun subscriptionBodies() {
        // The body mixes blank lines, a non-link line and CRLF endings, none of which may produce
        // a server.
        val lines = "trojan://a@h1#A\n\n  not a link\r\ntrojan://b@h2:8443#B\n"
        val expected = listOf("A", "B")
        assertEquals(expected, ConfigUriParser.parseSubscriptionBody(b64(lines)).map { it.remark })
        // Base64 with its padding stripped must still decode.
        assertEquals(expected, ConfigUriParser.parseSubscriptionBody(b64(lines).trimEnd('=')).map { it.remark })
        // A plain-text body is read line by line without decoding.
        assertEquals(expected, ConfigUriParser.parseSubscriptionBody(lines).map { it.remark })
        // A single link with no newline still counts as a body.
        assertEquals(listOf("Q"), ConfigUriParser.parseSubscriptionBody("vless://i@h?type=ws#Q").map { it.remark })
        // A body with no links yields an empty list, not a failure.
        assertTrue(ConfigUriParser.parseSubscriptionBody("<html>nothing here</html>").isEmpty())
    }
}
