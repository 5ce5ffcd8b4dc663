/*
 * Checks whether a foreground and background color pair reaches a minimum contrast ratio:
 * meetsMinimum picks the threshold by role, contrastRatio compares the two relative luminances,
 * and relativeLuminance linearizes and weights each sRGB channel. Only red, green and blue are
 * read, so translucent colors are judged as if opaque.
 */
package com.quadefen.android.ui.theme

import androidx.compose.ui.graphics.Color
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/** Minimum contrast ratios by role. */
object ContrastPolicy {
    const val MIN_CONTRAST_NORMAL_TEXT = 4.5
    const val MIN_CONTRAST_LARGE_OR_DISABLED_TEXT = 3.0

    /** WCAG relative luminance for sRGB color components in [0, 1]. */
    fun relativeLuminance(color: Color): Double {
        fun linearize(channel: Float): Double {
            val value = channel.toDouble()
            // Channel values up to 0.03928 fall on the linear segment of the sRGB curve.
            return if (value <= 0.03928) value / 12.92 else ((value + 0.055) / 1.055).pow(2.4)
        }
        return 0.2126 * linearize(color.red) + 0.7152 * linearize(color.green) + 0.0722 * linearize(color.blue)
    }

    fun contrastRatio(a: Color, b: Color): Double {
        val luminanceA = relativeLuminance(a)
        val luminanceB = relativeLuminance(b)
        val lighter = max(luminanceA, luminanceB)
        val darker = min(luminanceA, luminanceB)
        // The result ranges from 1 for equal luminance to 21 for white on black, since (1 + 0.05)
        // / (0 + 0.05) = 21.
        return (lighter + 0.05) / (darker + 0.05)
    }

    fun meetsMinimum(foreground: Color, background: Color, isLargeOrDisabled: Boolean): Boolean {
        val required = if (isLargeOrDisabled) {
            MIN_CONTRAST_LARGE_OR_DISABLED_TEXT
        } else {
            MIN_CONTRAST_NORMAL_TEXT
        }
        return contrastRatio(foreground, background) >= required
    }
}
