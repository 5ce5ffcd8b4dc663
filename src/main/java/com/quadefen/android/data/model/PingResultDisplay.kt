/*
 * Ping results are shown either as TIME or as ICON.
 */
package com.quadefen.android.data.model

enum class PingResultDisplay { TIME, ICON }
