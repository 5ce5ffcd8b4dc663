/*
 * Wraps content in MaterialTheme with a light or dark color scheme chosen from an AppTheme
 * setting, plus the shared VaylorTypography. The dark scheme is built from the VaylorColors
 * palette. The light scheme keeps the same pink and green accents but uses its own fixed neutrals.
 * Both schemes map error to the pink accent, so errors look like the primary color.
 */
package com.quadefen.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.quadefen.android.data.model.AppTheme

/**
 * Background and surface share one near-black value here, so surfaces are set apart only by
 * surfaceVariant and outline.
 */
private val DarkColors = darkColorScheme(
    primary = VaylorColors.accentPink,
    onPrimary = VaylorColors.textPrimary,
    secondary = VaylorColors.accentGreen,
    onSecondary = VaylorColors.background,
    background = VaylorColors.background,
    onBackground = VaylorColors.textPrimary,
    surface = VaylorColors.background,
    onSurface = VaylorColors.textPrimary,
    surfaceVariant = VaylorColors.cardBackground,
    onSurfaceVariant = VaylorColors.textSecondary,
    outline = VaylorColors.cardBorder,
    error = VaylorColors.accentPink,
)

private val LightColors = lightColorScheme(
    primary = VaylorColors.accentPink,
    onPrimary = Color.White,
    secondary = VaylorColors.accentGreen,
    onSecondary = Color.White,
    background = Color(0xFFF7F9F8),
    onBackground = Color(0xFF10201C),
    surface = Color.White,
    onSurface = Color(0xFF10201C),
    surfaceVariant = Color(0xFFECF1EF),
    onSurfaceVariant = Color(0xFF525E5A),
    outline = Color(0xFFD6DEDB),
    error = VaylorColors.accentPink,
)

@Composable
fun VaylorTheme(
    theme: AppTheme = AppTheme.SYSTEM,
    content: @Composable () -> Unit,
) {
    val useDark = when (theme) {
        // SYSTEM follows the device's dark-mode setting, while LIGHT and DARK ignore it.
        AppTheme.SYSTEM -> isSystemInDarkTheme()
        AppTheme.LIGHT -> false
        AppTheme.DARK -> true
    }
    val colors = if (useDark) DarkColors else LightColors
    MaterialTheme(
        colorScheme = colors,
        typography = VaylorTypography,
        content = content,
    )
}
