/*
 * Draws one tab per proxy mode as a composable function object; the caller picks the selected
 * index, and tapping a tab stores that mode in settings through the view model.
 */
package com.quadefen.android.ui.settings.screens

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quadefen.android.ui.settings.SettingsViewModel

internal class PerAppProxyTabsContent(
    private val selectedTabIndex: Int,
    private val viewModel: SettingsViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Selection matches by list position, so selectedTabIndex must follow MODES order; an
        // out-of-range index selects no tab.
        MODES.forEachIndexed { index, (mode, label) ->
            Tab(
                selected = index == selectedTabIndex,
                onClick = { viewModel.update { s -> s.copy(perAppProxyMode = mode) } },
                text = { Text(label) },
            )
        }
    }
}
