/*
 * Two service modes: VPN or PROXY_ONLY.
 */
package com.quadefen.android.data.model

enum class ServiceMode { VPN, PROXY_ONLY }
