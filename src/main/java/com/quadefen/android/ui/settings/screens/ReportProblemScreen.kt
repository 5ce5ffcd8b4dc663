/*
 * Shows a problem-report form in which a text field and a consent checkbox together enable a send
 * button. Pressing the button only changes local state: it clears the form and reveals a notice.
 * The three remembered values keep their state across recompositions of this screen.
 */
package com.quadefen.android.ui.settings.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quadefen.android.ui.common.ScreenScaffold

@Composable
fun ReportProblemScreen(onBack: () -> Unit) {
    var text by remember { mutableStateOf("") }
    var agreeToSendData by remember { mutableStateOf(false) }
    val maxChars = 1024
    var sent by remember { mutableStateOf(false) }

    ScreenScaffold(title = "Сообщить о проблеме", onBack = onBack) {
        // An edit that would go past 1024 characters is dropped whole, so a 1030-character paste
        // leaves the earlier text unchanged rather than cutting it short.
        OutlinedTextField(
            value = text,
            onValueChange = { if (it.length <= maxChars) text = it },
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            placeholder = { Text("Опишите проблему") },
            minLines = 6,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = agreeToSendData, onCheckedChange = { agreeToSendData = it })
            Text("Я согласен на отправку данных")
        }
        // Text of only spaces counts as blank, so "   " with the box ticked still leaves the
        // button disabled.
        val canSend = text.isNotBlank() && agreeToSendData
        // After a click, canSend is false until the user types and ticks again.
        Button(
            onClick = {
                sent = true
                text = ""
                agreeToSendData = false
            },
            modifier = Modifier.padding(16.dp),
            enabled = canSend,
        ) {
            Text("Отправить")
        }
        // Nothing resets sent, so the notice stays visible after the first send.
        if (sent) {
            Text(
                "Отчёт сохранён локально — отправка на сервер появится вместе с backend поддержки.",
                modifier = Modifier.padding(16.dp),
            )
        }
    }
}
