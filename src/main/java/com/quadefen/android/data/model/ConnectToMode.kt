/*
 * Fixed set of three choices: LAST_USED, LOWEST_LATENCY and RANDOM.
 */
package com.quadefen.android.data.model

enum class ConnectToMode { LAST_USED, LOWEST_LATENCY, RANDOM }
