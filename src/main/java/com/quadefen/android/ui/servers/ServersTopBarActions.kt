package com.quadefen.android.ui.servers

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.NetworkPing
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quadefen.android.ui.theme.VaylorColors

@Composable
private fun RowScope.ServersTopBarActions(
    viewModel: ServersViewModel,
    context: Context,
    state: State<ServersUiState>,
    onOpenScanner: () -> Unit,
    showAddMenu: MutableState<Boolean>,
    importDialog: MutableState<ImportKind?>,
) {
    // While pings run, the spinner replaces the test button, so a second test cannot be started
    // alongside.
    if (state.value.testingPings) {
        CircularProgressIndicator(
            modifier = Modifier
                .size(24.dp)
                .padding(4.dp),
            color = VaylorColors.textSecondary,
            strokeWidth = 2.dp,
        )
    } else {
        IconButton(
            onClick = { viewModel.testAllPings(context) },
            enabled = state.value.servers.isNotEmpty(),
        ) {
            Icon(Icons.Default.NetworkPing, contentDescription = "Test ping")
        }
    }
    Box {
        IconButton(onClick = { showAddMenu.value = true }) {
            Icon(Icons.Default.Add, contentDescription = "Add")
        }
        AddMenu(
            expanded = showAddMenu.value,
            onDismiss = { showAddMenu.value = false },
            onSelect = { kind ->
                showAddMenu.value = false
                when (kind) {
                    // QR and clipboard act at once; any other kind is stored in importDialog to
                    // open its dialog.
                    ImportKind.QR -> onOpenScanner()
                    ImportKind.CLIPBOARD -> {
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // Only the first clip item is read; with no clip or no text the chain
                        // yields null and nothing is imported.
                        val text = cm.primaryClip?.getItemAt(0)?.text?.toString()
                        if (!text.isNullOrBlank()) {
                            // The completion callback is a no-op here.
                            viewModel.importConfig(text) {}
                        }
                    }
                    else -> importDialog.value = kind
                }
            },
        )
    }
}
