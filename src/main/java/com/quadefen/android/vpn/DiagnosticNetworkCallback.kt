/*
 * Logs default-network changes for diagnostics only. Each available network is tagged with whether
 * the service judges its capabilities to be real transport. No state is changed.
 */
package com.quadefen.android.vpn

import android.net.ConnectivityManager
import android.net.Network

class DiagnosticNetworkCallback(
    private val connectivityManager: ConnectivityManager,
    private val service: TunnelVpnService
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // Capabilities can be null if the network has already gone, and they are logged as they
        // are.
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        AppLogger.log(
            "[diagnostic] registerDefaultNetworkCallback.onAvailable($network) " +
                "real=${service.isRealTransport(capabilities)} capabilities=$capabilities"
        )
    }

    override fun onLost(network: Network) {
        AppLogger.log("[diagnostic] registerDefaultNetworkCallback.onLost($network)")
    }
}
