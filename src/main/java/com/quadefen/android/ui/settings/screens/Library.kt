package com.quadefen.android.ui.settings.screens

/** A third-party library with its license identifier. */
internal data class Library(val name: String, val license: String)
