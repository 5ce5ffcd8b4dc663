/*
 * Bundles an ImageVector icon with title and description Int values, compared by value as a data
 * class.
 */
package com.quadefen.android.ui.onboarding

import androidx.compose.ui.graphics.vector.ImageVector

internal data class OnboardingSlide(
    val icon: ImageVector,
    val titleRes: Int,
    val descRes: Int,
)
