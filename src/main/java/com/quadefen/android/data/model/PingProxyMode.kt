/*
 * Three ping proxy modes: DEFAULT, DOUBLE and KEEP_ALIVE.
 */
package com.quadefen.android.data.model

enum class PingProxyMode { DEFAULT, DOUBLE, KEEP_ALIVE }
