package com.quadefen.android.ui.account

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.verify.domain.DomainVerificationManager
import android.content.pm.verify.domain.DomainVerificationUserState
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.quadefen.android.BuildConfig
import com.quadefen.android.R
import com.quadefen.android.data.model.AccountState
import com.quadefen.android.data.model.AccountStatus
import com.quadefen.android.ui.common.ScreenScaffold
import com.quadefen.android.ui.theme.VaylorColors
import com.quadefen.android.util.SupportContacts
import com.quadefen.android.util.openAppLinkSettings
import com.quadefen.android.util.openUrl
import java.text.DateFormat
import java.util.Date

/**
 * Without a key, the screen asks for one. With a key, it shows the key, its status as last fetched
 * and the actions on it; adding the profile hands the key to [onAddProfile].
 */
@Composable
fun AccountScreen(
    viewModel: AccountViewModel,
    onBack: () -> Unit,
    onAddProfile: (String) -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    ScreenScaffold(stringResource(R.string.account_title), onBack) {
        Column(Modifier.padding(16.dp)) {
            // Checked again on each return, e.g. from the open-by-default settings.
            var linksVerified by remember { mutableStateOf(true) }
            LifecycleResumeEffect(Unit) {
                linksVerified = appLinksVerified(context)
                onPauseOrDispose {}
            }
            if (!linksVerified) {
                Text(stringResource(R.string.account_applinks_not_verified_desc), color = VaylorColors.textSecondary)
                TextButton(onClick = { openAppLinkSettings(context) }) { Text(stringResource(R.string.account_applinks_open_settings_action)) }
            }
            val key = state.key
            if (key == null) {
                var input by remember { mutableStateOf("") }
                Text(stringResource(R.string.account_enter_key_hint), color = VaylorColors.textPrimary)
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    placeholder = { Text(stringResource(R.string.account_key_placeholder)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(onClick = { viewModel.setKey(input) }, enabled = input.isNotBlank()) {
                    Text(stringResource(R.string.account_add_key_action))
                }
            } else {
                AccountCard {
                    Text(stringResource(R.string.account_key_label), style = MaterialTheme.typography.bodySmall, color = VaylorColors.textSecondary)
                    Text(key, style = MaterialTheme.typography.titleMedium, color = VaylorColors.textPrimary)
                }
                TextButton(onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, key))
                }) { Text(stringResource(R.string.account_copy_key_action)) }
                // Clearing the key brings back the entry field for a new one.
                TextButton(onClick = { viewModel.clearKey() }) { Text(stringResource(R.string.account_change_key)) }
                TextButton(onClick = { viewModel.refresh() }, enabled = !state.loading) { Text(stringResource(R.string.account_refresh)) }
                TextButton(onClick = { onAddProfile(key) }) { Text(stringResource(R.string.main_add_subscription)) }
            }
            if (state.loading) Text(stringResource(R.string.account_checking), color = VaylorColors.textSecondary)
            // A network error with a cached status means the status shown is the last saved one.
            state.error?.let { error ->
                val message = when {
                    error == AccountFetchError.NOT_FOUND -> R.string.account_error_not_found
                    state.status != null -> R.string.account_refresh_failed_stale
                    else -> R.string.account_error_network
                }
                Text(stringResource(message), color = MaterialTheme.colorScheme.error)
            }
            state.status?.let { AccountStatusCard(it) }

            // Debug-only previews of each account state; release builds drop this block.
            if (BuildConfig.DEBUG && key != null) {
                Text(stringResource(R.string.account_debug_preview_header), color = VaylorColors.textTertiary, style = MaterialTheme.typography.labelSmall)
                AccountState.entries.forEach { s ->
                    TextButton(onClick = { viewModel.debugPreview(AccountStatus(s)) }) { Text(s.name) }
                }
            }
        }
    }
}

/**
 * Whether Android opens the account host's https activation links in this app: verified, or
 * chosen by the user in the open-by-default settings. Before Android 12 no such check exists.
 */
private fun appLinksVerified(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
    val host = Uri.parse(BuildConfig.ACCOUNT_BASE_URL).host
    val state = context.getSystemService(DomainVerificationManager::class.java)
        ?.getDomainVerificationUserState(context.packageName)?.hostToStateMap?.get(host)
    return state == DomainVerificationUserState.DOMAIN_STATE_VERIFIED || state == DomainVerificationUserState.DOMAIN_STATE_SELECTED
}

@Composable
private fun AccountStatusCard(status: AccountStatus) {
    val context = LocalContext.current
    val dateFormat = DateFormat.getDateInstance()
    AccountCard {
        val stateRes = when (status.state) {
            AccountState.TRIAL -> R.string.account_state_trial
            AccountState.ACTIVE -> R.string.account_state_active
            AccountState.GRACE -> R.string.account_state_grace
            AccountState.LAPSED -> R.string.account_state_lapsed
            AccountState.TELEGRAM_REQUIRED -> R.string.account_state_telegram_required
        }
        Text(stringResource(stateRes), style = MaterialTheme.typography.titleMedium, color = VaylorColors.accentGreen)
        status.periodEndsAt?.let { Text(stringResource(R.string.account_period_ends, dateFormat.format(Date(it))), color = VaylorColors.textSecondary) }
        status.graceUntil?.let { Text(stringResource(R.string.account_grace_until, dateFormat.format(Date(it))), color = VaylorColors.textSecondary) }
        // A trial not yet linked to the messenger has until the period end to link it.
        if (status.state == AccountState.TRIAL && !status.telegramLinked && status.periodEndsAt != null) {
            val days = ((status.periodEndsAt - System.currentTimeMillis()) / 86_400_000L).coerceAtLeast(0).toInt()
            Text(stringResource(R.string.account_telegram_days_left, days), color = VaylorColors.textSecondary)
        }
        if (status.devicesLimit > 0) {
            Text(stringResource(R.string.account_devices, status.devicesUsed, status.devicesLimit), color = VaylorColors.textSecondary)
        }
        if (status.adsRequired) Text(stringResource(R.string.account_ads_required), color = VaylorColors.textSecondary)
        if (status.state == AccountState.TELEGRAM_REQUIRED) {
            Text(stringResource(R.string.account_telegram_required_desc), color = VaylorColors.textPrimary)
            Button(
                onClick = { openUrl(context, "https://t.me/${SupportContacts.TELEGRAM_BOT_USERNAME}") },
                colors = ButtonDefaults.buttonColors(containerColor = VaylorColors.accentPink),
            ) { Text(stringResource(R.string.account_telegram_link_action)) }
            Text(stringResource(R.string.account_telegram_required_fallback), style = MaterialTheme.typography.bodySmall, color = VaylorColors.textSecondary)
        }
    }
}

/** The card of the protection screen, holding a column. */
@Composable
private fun AccountCard(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .padding(vertical = 6.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(VaylorColors.cardBackground)
            .border(1.dp, VaylorColors.cardBorder, RoundedCornerShape(24.dp))
            .padding(18.dp),
    ) { content() }
}
