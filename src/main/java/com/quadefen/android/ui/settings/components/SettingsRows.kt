package com.quadefen.android.ui.settings.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.quadefen.android.ui.theme.VaylorColors

// The pages call these rows with differing parameter names (title or label, onCheckedChange or
// onChange, selected or value, a trailing lambda). The later parameters default to the earlier
// ones, so every form reaches the same row.

@Composable
fun SettingsSectionHeader(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.secondary,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp),
    )
}

@Composable
fun SettingsDivider() {
    HorizontalDivider(Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.outline)
}

/** Title and optional subtitle, then [trailing]; the whole row is the tap target. */
@Composable
private fun SettingsRow(title: String, subtitle: String?, onClick: () -> Unit, trailing: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        trailing()
    }
}

/** Stateless: the switch only moves once [checked] comes back changed. */
@Composable
fun SettingsSwitchRow(
    title: String = "",
    subtitle: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit = {},
    label: String = title,
    onChange: (Boolean) -> Unit = onCheckedChange,
) {
    SettingsRow(label, subtitle, { onChange(!checked) }) {
        Switch(checked = checked, onCheckedChange = onChange, colors = SwitchDefaults.colors(checkedTrackColor = VaylorColors.accentPink))
    }
}

@Composable
fun SettingsNavRow(
    title: String = "",
    subtitle: String? = null,
    onClick: () -> Unit = {},
    value: String? = null,
    label: String = title,
    onTap: () -> Unit = onClick,
) {
    SettingsRow(label, subtitle, onTap) {
        value?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = VaylorColors.accentPink)
    }
}

/**
 * Every edit is passed to the callback as typed. The field shows [value] until the user types;
 * from then on it keeps what was typed (and the caret), while the caller stores its own form of it
 * (a cleaned list, a number, or the old value for a bad entry). The page shows the stored value
 * again when it is opened again. Text and caret are kept as one value: the String form of the field
 * keeps the caret apart and misplaces it when the page recomposes as a key is typed.
 */
@Composable
fun SettingsTextFieldRow(
    label: String,
    value: String,
    onCommit: (String) -> Unit = {},
    numeric: Boolean = false,
    unsupportedNote: String? = null,
    isNumber: Boolean = numeric,
    onValueChange: (String) -> Unit = onCommit,
) {
    var typed by remember { mutableStateOf<TextFieldValue?>(null) }
    OutlinedTextField(
        value = typed ?: TextFieldValue(value, TextRange(value.length)),
        onValueChange = { if (it.text != (typed?.text ?: value)) onValueChange(it.text); typed = it },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        label = { Text(label) },
        supportingText = unsupportedNote?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = if (isNumber) KeyboardType.Number else KeyboardType.Text),
        singleLine = isNumber,
    )
}

/** Shows the label of the current value; a tap lists [options] by their labels. */
@Composable
fun <T> SettingsDropdownRow(
    label: String,
    options: List<T>,
    selected: T? = null,
    optionLabel: @Composable (T) -> String = { it.toString() },
    onSelect: (T) -> Unit = {},
    value: T? = selected,
    labelFor: @Composable (T) -> String = optionLabel,
    onChange: (T) -> Unit = onSelect,
) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        SettingsRow(label, null, { expanded = true }) {
            value?.let { Text(labelFor(it), style = MaterialTheme.typography.bodyMedium, color = VaylorColors.accentPink) }
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(labelFor(option)) }, onClick = { expanded = false; onChange(option) })
            }
        }
    }
}
