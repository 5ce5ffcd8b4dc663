/*
 * Lists four fixed URL scheme prefixes as plain text rows in the shared scaffold, with no state or
 * click handling beyond the back action.
 */
package com.quadefen.android.ui.settings.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quadefen.android.R
import com.quadefen.android.ui.common.ScreenScaffold

@Composable
fun UrlSchemesScreen(onBack: () -> Unit) {
    ScreenScaffold(stringResource(R.string.settings_url_schemes), onBack) {
        SchemeRow("quadefen://")
        SchemeRow("v2raytun://")
        SchemeRow("happ://")
        SchemeRow("clash://")
    }
}

/**
 * Each scheme is padded 16dp sideways and 4dp vertically.
 */
@Composable
private fun SchemeRow(s: String) {
    Text(s, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
}
