@file:JvmName("VpnConnectionStateKt")

package com.quadefen.android.vpn

/** True for states where a tunnel session is considered alive. */
fun ConnectionStatus.isLiveSession(): Boolean =
    this == ConnectionStatus.CONNECTED ||
        this == ConnectionStatus.RECONNECTING ||
        this == ConnectionStatus.SERVER_UNREACHABLE
