/*
 * Four observatory strategy choices, running from LEAST_LOAD to LEAST_PING.
 */
package com.quadefen.android.data.model

enum class ObservatoryType { LEAST_LOAD, RANDOM, ROUND_ROBIN, LEAST_PING }
