package com.quadefen.android.ui.theme

import androidx.compose.ui.graphics.Color

/** Dark palette and contrast roles. */
object VaylorColors {
    /**
     * Opaque near-black base. The dark scheme also uses it for surface and onSecondary.
     */
    val background = Color(0xFF020807)

    /**
     * Each ring color is slightly darker in every channel than its matching accent color.
     */
    val ringPink = Color(0xFFDF308B)
    val ringGreen = Color(0xFF28D079)
    val ringGray = Color(0xFF7C7880)

    val accentPink = Color(0xFFEB3B96)
    val accentGreen = Color(0xFF31E084)
    /** Connected status; same green as the ring. */
    val statusConnectedGreen = ringGreen
    val progressGreenMid = Color(0xFF2FCB93)
    val progressPinkEnd = Color(0xFFE8318C)

    /** Primary text — contrast role: normal body on background; use for headings and labels. */
    val textPrimary = Color(0xFFF5F7F7)

    /** Secondary text for supporting copy. */
    val textSecondary = Color(0xFF9EA6A2)

    /** Tertiary text. */
    val textTertiary = Color(0xFFB8BDBB)

    /**
     * The top byte is alpha: 0xE0 is 224/255, about 88% opaque, so content behind the card shows
     * through.
     */
    val cardBackground = Color(0xE008100F)
    /** Glass card border. */
    val cardBorder = Color(0x8F27322F)
    val trafficCardBackground = Color(0xE807100F)
    val trafficCardBorder = Color(0x8C202B28)

    /**
     * Alpha 0xF5 is 245/255, about 96% opaque, so it is more solid than cardBackground.
     */
    val cardBackgroundStrong = Color(0xF5060E0D)
    /** Glass track background. */
    val trackBackground = Color(0xFF0E1817)

    /** Bottom nav inactive; same value as [textSecondary]. */
    val navInactive = textSecondary

    val orbitInner = Color(0xFF10372C)
    val orbitOuter = Color(0xFF0C2B23)

    val glassGradientStart = Color(0xFF023924)
    val glassGradientMid = Color(0xFF1D0E16)
    val glassGradientEnd = Color(0xFF291C23)

    /** Same as [accentPink]. */
    val serverIconGlow = accentPink

    /** Same as [accentGreen]. */
    val premiumBorder = accentGreen
}
