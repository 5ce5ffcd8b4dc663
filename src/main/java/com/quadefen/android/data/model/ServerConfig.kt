package com.quadefen.android.data.model

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * One server as parsed from a share link or subscription and stored as JSON by ServerRepository.
 * id is a fresh random UUID at creation and is stored with the server, so it stays the same after
 * reloading. userId is the VLESS/VMess id, the Trojan, Shadowsocks or Hysteria2 password, or the
 * SOCKS user; method is the Shadowsocks cipher, the VLESS encryption or the SOCKS password.
 * subscriptionUrl is set by ServerRepository for servers that came from a subscription.
 */
@Serializable
data class ServerConfig(
    val id: String = UUID.randomUUID().toString(),
    val remark: String,
    val protocol: ProtocolType,
    val address: String = "",
    val port: Int = 0,
    val userId: String? = null,
    val method: String? = null,
    val network: String? = null,
    val security: String? = null,
    val sni: String? = null,
    val fingerprint: String? = null,
    val publicKey: String? = null,
    val shortId: String? = null,
    val spiderX: String? = null,
    val alpn: String? = null,
    val path: String? = null,
    val host: String? = null,
    val serviceName: String? = null,
    val flow: String? = null,
    val privateKey: String? = null,
    val presharedKey: String? = null,
    val peerPublicKey: String? = null,
    val localAddress: String? = null,
    val mtu: Int? = null,
    val dns: String? = null,
    val obfs: String? = null,
    val obfsPassword: String? = null,
    val customConfigJson: String? = null,
    val rawUri: String? = null,
    val subscriptionUrl: String? = null,
)
