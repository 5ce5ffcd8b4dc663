package com.quadefen.android.ui.settings.screens

/**
 * Pairs a package name with its display label; private to this file.
 */
private data class AppEntry(val packageName: String, val label: String)
