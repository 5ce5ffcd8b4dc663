/*
 * Lists the VPN connection states, including reconnecting and server-unreachable.
 */
package com.quadefen.android.vpn

enum class ConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    RECONNECTING,
    SERVER_UNREACHABLE,
}
