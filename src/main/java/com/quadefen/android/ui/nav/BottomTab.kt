/*
 * Immutable value pairing a route string with an icon and an integer label resource.
 */
package com.quadefen.android.ui.nav

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * As a data class, two tabs are equal when route, icon and label all match.
 */
internal data class BottomTab(
    val route: String,
    val icon: ImageVector,
    val labelRes: Int,
)
