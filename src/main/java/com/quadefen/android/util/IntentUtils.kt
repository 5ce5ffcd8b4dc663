package com.quadefen.android.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Opens [url] with ACTION_VIEW. No-op on failure, e.g. when no activity can handle it,
 * rather than crashing.
 */
fun openUrl(context: Context, url: String) {
    // Swallows ActivityNotFoundException when nothing handles the URI; the caller gets no signal
    // either way.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

/**
 * Opens Settings → "Open by default" for this package (Android 12+, API 31).
 * No-op on older Android or if starting the activity fails.
 */
fun openAppLinkSettings(context: Context) {
    // The open-by-default settings action exists only from API 31.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    runCatching {
        val intent = Intent(
            Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        )
        context.startActivity(intent)
    }
}
