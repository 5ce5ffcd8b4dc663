/*
 * Draws AppLogger's entries and offers three actions that call AppLogger directly. Copy and share
 * take AppLogger.exportText() at the moment of the tap, while the list renders each entry through
 * formatEntry, so the two forms can differ.
 */
package com.quadefen.android.ui.settings.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.quadefen.android.R
import com.quadefen.android.ui.common.ScreenScaffold
import com.quadefen.android.vpn.AppLogger

/** The app log as AppLogger keeps it, oldest first, with copy, share and clear. */
@Composable
fun LogViewerScreen(onBack: () -> Unit) {
    // Recomposes whenever AppLogger.entries emits a new list.
    val entries by AppLogger.entries.collectAsState()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    ScreenScaffold(stringResource(R.string.settings_logs), onBack) {
        Row(modifier = Modifier.padding(horizontal = 8.dp)) {
            // Copies the full export text, not the rows shown on screen.
            TextButton({ clipboard.setText(AnnotatedString(AppLogger.exportText())) }) { Text("Копировать") }
            TextButton({ shareLogs(context) }) { Text("Поделиться") }
            // The list then shows whatever AppLogger.entries emits next.
            TextButton({ AppLogger.clear() }) { Text("Очистить") }
        }
        // Every entry is composed at once, so a long log makes the page heavier.
        entries.forEach { entry ->
            Text(
                AppLogger.formatEntry(entry),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Hands the exported log to the system share sheet; does nothing when no app can take it. */
internal fun shareLogs(context: Context) {
    // Sends the export as plain text in EXTRA_TEXT; the chooser gets a null title.
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, AppLogger.exportText())
    runCatching { context.startActivity(Intent.createChooser(send, null)) }
}
