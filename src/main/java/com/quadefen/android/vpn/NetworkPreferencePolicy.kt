package com.quadefen.android.vpn

/**
 * Pure transport-rank arithmetic.
 */
object NetworkPreferencePolicy {
    /** Ethernet or Wi-Fi ranks 2, cellular 1, anything else 0. */
    fun transportPriority(
        hasEthernet: Boolean,
        hasWifi: Boolean,
        hasCellular: Boolean,
    ): Int =
        when {
            // Ethernet and Wi-Fi tie. Having several transports never ranks above 2.
            hasEthernet || hasWifi -> 2
            hasCellular -> 1
            else -> 0
        }
}
