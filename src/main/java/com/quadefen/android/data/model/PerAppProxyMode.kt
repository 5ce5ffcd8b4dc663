/*
 * Three per-app proxy modes: OFF, SELECTED_ONLY and BYPASS_SELECTED.
 */
package com.quadefen.android.data.model

enum class PerAppProxyMode { OFF, SELECTED_ONLY, BYPASS_SELECTED }
