/*
 * Shows a radio list of language codes. Picking one stores the code in the settings view model and
 * in LocalePrefs, wraps the context through AppLocale, and recreates the enclosing Activity so the
 * choice takes effect at once. On Android 13 and later, the same tag is first handed to the
 * platform LocaleManager, and its readback is only logged. The collected settings flow decides
 * which radio button is selected.
 */
package com.quadefen.android.ui.settings.screens

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.LocaleList
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quadefen.android.R
import com.quadefen.android.ui.common.ScreenScaffold
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.util.AppLocale
import com.quadefen.android.util.LocalePrefs
import com.quadefen.android.vpn.AppLogger

/**
 * Each pair holds the stored code and a label written in that language, so every label stays
 * readable whatever language is active.
 */
private val LANGUAGES = listOf(
    "auto" to "Auto",
    "en" to "English",
    "ru" to "Русский",
    "zh" to "中文简体",
    "ar" to "العربية",
)

/**
 * Diagnostic logging: records what the built-in Android 13+ per-app
 * LocaleManager does with the requested tag on this device. The result is
 * informational only; any failure is logged and swallowed.
 */
private fun logLocaleManagerDiagnostics(context: Context, code: String) {
    AppLogger.log("Language diagnostics: manufacturer=${Build.MANUFACTURER} model=${Build.MODEL} sdk=${Build.VERSION.SDK_INT}")
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        AppLogger.log("Language diagnostics: SDK ${Build.VERSION.SDK_INT} < 33, platform LocaleManager not applicable")
        return
    }
    try {
        val lm = context.getSystemService(LocaleManager::class.java)
        // "auto" becomes an empty LocaleList, which clears the platform per-app setting. Other
        // codes are parsed as language tags, so "zh" yields a one-locale list.
        val requested = if (code == "auto") LocaleList.getEmptyLocaleList() else LocaleList.forLanguageTags(code)
        lm.setApplicationLocales(requested)
        AppLogger.log("Language diagnostics: platform LocaleManager set tag='$code', readback=${lm.getApplicationLocales()} (informational only, not relied on)")
    } catch (t: Throwable) {
        // Catching Throwable keeps diagnostic failures from stopping applyLocale, which calls this
        // first.
        AppLogger.log("Language diagnostics: platform LocaleManager threw ${t::class.simpleName}: ${t.message}")
    }
}

/**
 * The code is saved to LocalePrefs before the Activity is recreated, so it is already stored when
 * the recreated Activity starts.
 */
internal fun applyLocale(context: Context, code: String) {
    logLocaleManagerDiagnostics(context, code)
    LocalePrefs.set(context, code)
    AppLocale.wrap(context, code)
    val activity = context.findActivity()
    if (activity != null) {
        activity.recreate()
    } else {
        AppLogger.log("Language: no enclosing Activity found -- could not recreate for an immediate effect")
    }
}

/**
 * Walks baseContext links through nested ContextWrapper layers and returns the first Activity. It
 * returns null once it reaches a context that is not a wrapper.
 */
private fun Context.findActivity(): Activity? {
    var c = this
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}

@Composable
fun LanguageScreen(viewModel: SettingsViewModel, onBack: () -> Unit) {
    val s by viewModel.settings.collectAsState()
    val context = LocalContext.current
    ScreenScaffold(stringResource(R.string.settings_language), onBack) {
        LANGUAGES.forEach { (code, label) ->
            val onClick = remember(viewModel, code, context) {
                {
                    // Both steps run on every click, even for the code already selected, so
                    // reselecting a language still recreates the Activity.
                    viewModel.update { it.copy(language = code) }
                    applyLocale(context, code)
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClick)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The button shares the row's handler, so tapping either one applies the language.
                RadioButton(selected = s.language == code, onClick = onClick)
                Text(label, modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}
