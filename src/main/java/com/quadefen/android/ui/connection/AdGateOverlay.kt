/*
 * Draws a full-screen centred panel with a title, a seconds counter and a subtitle. The remaining
 * time is held in remembered state, and a single coroutine lowers it by 200 ms until it reaches
 * zero. Each change to that state redraws the counter.
 */
package com.quadefen.android.ui.connection

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadefen.android.R
import com.quadefen.android.ui.theme.VaylorColors
import kotlinx.coroutines.delay

@Composable
fun AdGateOverlay() {
    // The value is remembered so that redrawing keeps the time left; it starts at 3000 ms.
    val millis = remember { mutableLongStateOf(3000L) }
    // Keyed on Unit, so the loop starts once when the overlay enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        while (millis.longValue > 0) {
            delay(200)
            // coerceAtLeast stops the value going below zero; from 3000 ms in steps of 200 it
            // reaches exactly 0 after 15 ticks.
            millis.longValue = (millis.longValue - 200).coerceAtLeast(0)
        }
    }
    // Rounds up to whole seconds: 2800 ms shows 3, 2000 shows 2, 200 shows 1, and only 0 shows 0.
    val seconds = (millis.longValue + 999) / 1000
    Box(
        Modifier
            .fillMaxSize()
            .background(VaylorColors.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.ad_gate_placeholder_title),
                style = MaterialTheme.typography.headlineSmall,
                color = VaylorColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
            // This is redrawn on every 200 ms tick, but the digit changes only once per second.
            Text(
                seconds.toString(),
                color = VaylorColors.accentPink,
                fontSize = 56.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.ad_gate_placeholder_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = VaylorColors.textSecondary,
                textAlign = TextAlign.Center,
            )
        }
    }
}
