/*
 * Supplies a ready-made back-arrow icon for reuse; it has no content description, so accessibility
 * services will not announce it.
 */
package com.quadefen.android.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val BackArrowIcon: @Composable () -> Unit =
    { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
