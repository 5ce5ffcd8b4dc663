/*
 * Four ping methods: two proxy request kinds, plus TCP and ICMP.
 */
package com.quadefen.android.data.model

enum class PingType { PROXY_GET, PROXY_HEAD, TCP, ICMP }
