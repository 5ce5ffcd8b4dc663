/*
 * Builds the protection settings screen from two switch cards, three tappable link cards and, in
 * debug builds, a block of test buttons. Settings flow one way: the screen collects
 * viewModel.settings as Compose state, and each switch reads its flag from that snapshot. A change
 * goes back through viewModel.update as a copy of the settings, and the new value that comes back
 * through the flow recomposes the cards. Link cards only forward taps to navigation lambdas
 * supplied by the caller. The card composables hold no state of their own.
 */
package com.quadefen.android.ui.protection

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.PowerOff
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quadefen.android.BuildConfig
import com.quadefen.android.R
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.settings.screens.shareLogs
import com.quadefen.android.ui.theme.VaylorColors

/**
 * The two debug callbacks default to empty lambdas, so callers that wire only navigation still
 * compile. In that case the debug buttons show their toast but trigger nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProtectionScreen(
    viewModel: SettingsViewModel,
    onOpenSplitTunneling: () -> Unit,
    onOpenRouting: () -> Unit,
    onOpenDirectBypass: () -> Unit,
    onDebugCrashEngine: () -> Unit = {},
    onDebugTriggerAdGate: () -> Unit = {},
) {
    // collectAsState keeps a subscription to the settings flow while this composable is in
    // composition. The by delegate reads the latest value, so each emitted settings object
    // recomposes the cards below with fresh checked values.
    val settings by viewModel.settings.collectAsState()
    // The context is read here during composition because the click lambdas run outside
    // composition and cannot read LocalContext themselves.
    val context = LocalContext.current

    // Inside the Column, innerPadding is applied before verticalScroll so the top bar area stays
    // outside the scroll viewport. The 16dp padding comes after the scroll, so it belongs to the
    // scrolled content and moves with the cards.
    Scaffold(
        topBar = {
            TopAppBar(title = { Text(stringResource(R.string.protection_title)) })
        },
        containerColor = VaylorColors.background,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // The switch position follows settings.killSwitchEnabled rather than any local state,
            // so it moves only once the changed settings come back through the flow. The copy
            // passed to update changes this one field and carries every other field over
            // unchanged.
            ProtectionToggleCard(
                icon = Icons.Filled.PowerOff,
                title = stringResource(R.string.protection_kill_switch),
                description = stringResource(R.string.protection_kill_switch_desc),
                checked = settings.killSwitchEnabled,
                onCheckedChange = { viewModel.update { s -> s.copy(killSwitchEnabled = it) } },
            )
            Spacer(Modifier.height(12.dp))
            // Same round trip as the kill switch card, here for adBlockingEnabled.
            ProtectionToggleCard(
                icon = Icons.Filled.Block,
                title = stringResource(R.string.protection_ad_blocking),
                description = stringResource(R.string.protection_ad_blocking_desc),
                checked = settings.adBlockingEnabled,
                onCheckedChange = { viewModel.update { s -> s.copy(adBlockingEnabled = it) } },
            )
            Spacer(Modifier.height(12.dp))
            // The link cards do no navigation themselves; the caller's lambda decides what a tap
            // opens.
            ProtectionLinkCard(
                icon = Icons.Filled.AccountBalance,
                title = stringResource(R.string.protection_direct_bypass_header),
                description = stringResource(R.string.protection_direct_bypass_link_desc),
                onClick = onOpenDirectBypass,
            )
            Spacer(Modifier.height(12.dp))
            ProtectionLinkCard(
                icon = Icons.Filled.Shield,
                title = stringResource(R.string.protection_split_tunneling),
                description = stringResource(R.string.protection_split_tunneling_desc),
                onClick = onOpenSplitTunneling,
            )
            Spacer(Modifier.height(12.dp))
            ProtectionLinkCard(
                icon = Icons.Filled.Route,
                title = stringResource(R.string.protection_routing),
                description = stringResource(R.string.protection_routing_desc),
                onClick = onOpenRouting,
            )

            // Debug-only test triggers for the log export pipeline. BuildConfig.DEBUG
            // is a constant, so release builds drop this block entirely.
            if (BuildConfig.DEBUG) {
                Spacer(Modifier.height(24.dp))
                Text(
                    text = "🔧 DEBUG · Test regions",
                    color = VaylorColors.textTertiary,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
                )
                // The toast is shown before the callback runs, so the tester sees the hint even if
                // the callback does nothing. The hint says to watch the connection screen after
                // about five seconds.
                Button(
                    onClick = {
                        Toast.makeText(
                            context,
                            "Отправлено. Смотри экран «Подключение» через 5 сек.",
                            Toast.LENGTH_SHORT,
                        ).show()
                        onDebugCrashEngine()
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = VaylorColors.cardBackground,
                        contentColor = VaylorColors.textPrimary,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("🧪 Тест: краш libxray")
                }
                Spacer(Modifier.height(8.dp))
                // This button has the same shape as the one above but fires onDebugTriggerAdGate.
                Button(
                    onClick = {
                        Toast.makeText(
                            context,
                            "Отправлено. Смотри экран «Подключение» через 5 сек.",
                            Toast.LENGTH_SHORT,
                        ).show()
                        onDebugTriggerAdGate()
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = VaylorColors.cardBackground,
                        contentColor = VaylorColors.textPrimary,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("🧪 Тест: AdGate крашится")
                }
                Spacer(Modifier.height(8.dp))
                // stubsOnly is passed as true here.
                DebugLogButton(stubsOnly = true)
                Spacer(Modifier.height(6.dp))
                // These are the tester's steps: wait for the popup, open the connection screen,
                // then come back and share logs.
                Text(
                    text = "1) Попап появится через ~5 сек. 2) Зайди на экран «Подключение». 3) Здесь поделись логами. Серые «· stub» — фото откажется (поменяй URL в build-script.gradle.kts), красные — реально упали.",
                    color = VaylorColors.textTertiary,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
            }
        }
    }
}

/**
 * A stateless row where only the Switch toggles and the rest of the card is not clickable. Callers
 * own the checked value and must feed the new value back through onCheckedChange.
 */
@Composable
fun ProtectionToggleCard(
    icon: ImageVector,
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // clip comes before background so the fill takes the rounded shape. border is given the same
    // shape because it draws its own outline, and padding comes last so the content sits inside
    // the border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(VaylorColors.cardBackground)
            .border(1.dp, VaylorColors.cardBorder, RoundedCornerShape(24.dp))
            .padding(18.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this row all the width the Switch leaves over, so a long title or
        // description wraps instead of pushing the Switch off the edge.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // contentDescription is null because the icon is decorative; the title text carries
            // the meaning for accessibility services.
            Icon(icon, null, tint = VaylorColors.accentGreen)
            Column(modifier = Modifier.padding(start = 14.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium, color = VaylorColors.textPrimary)
                Text(description, style = MaterialTheme.typography.bodySmall, color = VaylorColors.textSecondary)
            }
        }
        // Only checkedTrackColor is overridden; every other switch color stays at the
        // SwitchDefaults value.
        Switch(checked = checked, onCheckedChange = onCheckedChange, colors = SwitchDefaults.colors(checkedTrackColor = VaylorColors.accentPink))
    }
}

/**
 * Same layout as ProtectionToggleCard, but the whole card is the tap target and a trailing arrow
 * replaces the Switch. It is internal, so other screens in the module can reuse it.
 */
@Composable
internal fun ProtectionLinkCard(
    icon: ImageVector,
    title: String,
    description: String,
    onClick: () -> Unit,
) {
    // clickable sits after clip, so the ripple is cut to the rounded corners. It sits before
    // padding, so the touch area includes the 18dp padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(VaylorColors.cardBackground)
            .border(1.dp, VaylorColors.cardBorder, RoundedCornerShape(24.dp))
            .clickable(onClick = onClick)
            .padding(18.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, null, tint = VaylorColors.accentPink)
            Column(modifier = Modifier.padding(start = 14.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium, color = VaylorColors.textPrimary)
                Text(description, style = MaterialTheme.typography.bodySmall, color = VaylorColors.textSecondary)
            }
        }
        // The AutoMirrored arrow flips to point left in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = VaylorColors.accentPink)
    }
}

/**
 * Debug builds only: shares the app log (AppLogger.exportText) through the system share sheet.
 * stubsOnly is what the caller passes; the button shares the same log either way.
 */
@Composable
private fun DebugLogButton(@Suppress("UNUSED_PARAMETER") stubsOnly: Boolean) {
    // The context is captured during composition and handed to shareLogs when the button is
    // tapped.
    val context = LocalContext.current
    Button(
        onClick = { shareLogs(context) },
        colors = ButtonDefaults.buttonColors(
            containerColor = VaylorColors.cardBackground,
            contentColor = VaylorColors.textPrimary,
        ),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("📤 Поделиться логами")
    }
}
