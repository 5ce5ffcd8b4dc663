/*
 * Three ways to handle mux QUIC: REJECT, ALLOW or SKIP.
 */
package com.quadefen.android.data.model

enum class MuxQuicHandling { REJECT, ALLOW, SKIP }
