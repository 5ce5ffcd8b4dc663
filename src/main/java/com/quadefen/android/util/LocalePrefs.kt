package com.quadefen.android.util

import android.content.Context

/**
 * Persists the user's chosen UI language as a BCP-47 tag; null means nothing has been
 * saved yet.
 */
object LocalePrefs {
    private const val PREFS_NAME = "locale_prefs"

    private const val KEY_LANGUAGE = "language"

    /**
     * apply() writes to disk asynchronously, but a get right after already sees the new value.
     * [now] writes with commit() instead, for a caller that ends the process right after.
     */
    fun set(context: Context, languageTag: String, now: Boolean = false) {
        val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LANGUAGE, languageTag)
        if (now) editor.commit() else editor.apply()
    }

    /**
     * Returns null until set is called. AppLocale treats null like "auto".
     */
    fun get(context: Context): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LANGUAGE, null)
    }
}
