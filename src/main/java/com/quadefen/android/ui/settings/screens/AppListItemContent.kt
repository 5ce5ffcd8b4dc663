package com.quadefen.android.ui.settings.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quadefen.android.data.model.AppSettings
import com.quadefen.android.ui.settings.SettingsViewModel

/**
 * One row of the app list: a checkbox that adds or removes this app's package name in the per-app
 * proxy selection, then its label.
 */
class AppListItemContent(
    private val items: List<AppEntry>,
    private val settings: State<AppSettings>,
    private val viewModel: SettingsViewModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Read from the settings state on each composition, so the box always shows the stored
        // set.
        val isChecked = entry.packageName in settings.value.perAppProxySelectedPackages
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = isChecked,
                onCheckedChange = { checked ->
                    viewModel.update { s ->
                        val set = s.perAppProxySelectedPackages.toMutableSet()
                        // Edits a new copy, so the set in the current settings is not changed in
                        // place. Adding a present name or removing an absent one leaves it
                        // unchanged.
                        if (checked) set.add(entry.packageName) else set.remove(entry.packageName)
                        s.copy(perAppProxySelectedPackages = set)
                    }
                },
            )
            Text(entry.label, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
