package com.quadefen.android.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Wraps a Context so its resources render in the given language tag. A null, empty
 * or "auto" tag follows the system locale captured at startup.
 */
object AppLocale {
    fun wrap(base: Context, languageTag: String?): Context {
        val locale = localeFor(languageTag)
        // Also changes the JVM-wide default, so code formatting with Locale.getDefault() follows
        // the chosen language from here on.
        Locale.setDefault(locale)

        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return base.createConfigurationContext(config)
    }

    // getDefault returns the system default
    private val systemLocale: Locale = Locale.getDefault()

    /**
     * systemLocale is read when AppLocale is first touched, before wrap's setDefault runs, so
     * "auto" keeps returning the startup locale.
     */
    private fun localeFor(languageTag: String?): Locale {
        return if (languageTag.isNullOrEmpty() || languageTag == "auto") {
            systemLocale
        } else {
            Locale.forLanguageTag(languageTag)
        }
    }
}
