/*
 * Builds the About settings screen as four sections: app and engine versions, document links,
 * support contacts, and device details. Read-only rows go through InfoRow, while tappable rows use
 * SettingsNavRow. Their click lambdas either pass the composition's context and a link to openUrl,
 * or call the caller-supplied onOpenThirdParty. The engine version is computed once, and the
 * device fields are read again on each recomposition.
 */
package com.quadefen.android.ui.settings.screens

import android.os.Build
import android.provider.Settings
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quadefen.android.R
import com.quadefen.android.ui.common.ScreenScaffold
import com.quadefen.android.ui.settings.components.SettingsNavRow
import com.quadefen.android.ui.settings.components.SettingsSectionHeader
import com.quadefen.android.util.openUrl
import com.quadefen.android.vpn.xray.XrayCoreController

/**
 * Targets for the document and community rows, handed unchanged to openUrl together with the
 * screen's context.
 */
private const val TERMS_URL = "https://vpn-app.example/terms/"
private const val PRIVACY_URL = "https://vpn-app.example/privacy/"
private const val COMMUNITY_URL = "https://t.me/+exampleCommunityInvite"

/** Экран «О приложении»: версии, документы, поддержка, устройство (HWID). */
@Composable
fun AboutScreen(
    onOpenThirdParty: () -> Unit,
    onBack: () -> Unit,
) {
    // Captured once and shared by every click lambda and by androidHwid, so links open from the
    // screen's own context.
    val context = LocalContext.current
    // remember keeps this lookup to the first composition, and a null version shows "unknown"
    // instead of a blank value.
    val engineVer = remember { XrayCoreController.bundledXrayVersion() ?: "unknown" }

    ScreenScaffold(stringResource(R.string.settings_about), onBack) {
        SettingsSectionHeader(stringResource(R.string.settings_about))
        InfoRow(stringResource(R.string.settings_app_version), "1.0.0")
        InfoRow(stringResource(R.string.settings_engine_version), engineVer)

        SettingsSectionHeader(stringResource(R.string.settings_section_info))
        SettingsNavRow(stringResource(R.string.settings_terms)) { openUrl(context, TERMS_URL) }
        SettingsNavRow(stringResource(R.string.settings_privacy)) { openUrl(context, PRIVACY_URL) }
        // Unlike the other links, this row opens nothing itself and leaves the destination to the
        // caller.
        SettingsNavRow(stringResource(R.string.settings_third_party)) { onOpenThirdParty() }

        SettingsSectionHeader("Поддержка")
        // The email row passes a mailto: URI, so openUrl handles it the same way as the web links.
        SettingsNavRow(
            stringResource(R.string.settings_support_email),
            value = "support@vpn-app.example",
        ) { openUrl(context, "mailto:support@vpn-app.example") }
        SettingsNavRow(
            stringResource(R.string.settings_support_telegram),
            value = "@example_support_bot",
        ) { openUrl(context, "https://t.me/example_support_bot") }
        SettingsNavRow(stringResource(R.string.settings_support_community)) {
            openUrl(context, COMMUNITY_URL)
        }

        SettingsSectionHeader("Устройство")
        // A null release string shows "?" so the row is never empty.
        InfoRow(stringResource(R.string.settings_device_android_version), Build.VERSION.RELEASE ?: "?")
        InfoRow(stringResource(R.string.settings_device_model), Build.MANUFACTURER + " " + Build.MODEL)
        // Unlike the engine version, this value is not remembered and is read again on each
        // recomposition.
        InfoRow(stringResource(R.string.settings_device_hwid), androidHwid(context))
    }
}

@Composable
internal fun InfoRow(title: String, value: String) {
    // SpaceBetween pins the title left and the value right across the full width, and Top
    // alignment keeps both on the first line when the value wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(title)
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Android ID устройства, либо «unknown», если он недоступен. */
private fun androidHwid(context: Context): String =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
