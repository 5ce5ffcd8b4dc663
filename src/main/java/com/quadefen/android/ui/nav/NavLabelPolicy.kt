package com.quadefen.android.ui.nav

/**
 * Caps nav-bar labels at 1x font scale.
 */
object NavLabelPolicy {
    /** The maximum allowed font scale for nav bar labels. */
    const val MAX_FONT_SCALE = 1.0f

    /**
     * Clamps the system font scale so nav labels never exceed 1x.
     */
    fun cappedFontScale(systemFontScale: Float): Float {
        // A system scale of 1.3 gives 1.0; a scale of 0.85 is kept as is.
        return minOf(systemFontScale, MAX_FONT_SCALE)
    }
}
