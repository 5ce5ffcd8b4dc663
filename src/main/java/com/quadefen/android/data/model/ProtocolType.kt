/*
 * Serializable list of eight protocols, where kotlinx encodes each constant by its name, so
 * renaming one changes its encoded value.
 */
package com.quadefen.android.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class ProtocolType {
    VLESS, VMESS, TROJAN, SHADOWSOCKS, SOCKS, WIREGUARD, HYSTERIA2, CUSTOM
}
