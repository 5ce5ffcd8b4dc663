package com.quadefen.android.ui.connection

import com.quadefen.android.vpn.ConnectionStatus

/**
 * True when no VPN tunnel is active and the account requires ads.
 */
fun isAdsSessionExpired(status: ConnectionStatus, accountAdsRequired: Boolean): Boolean =
    status == ConnectionStatus.DISCONNECTED && accountAdsRequired
