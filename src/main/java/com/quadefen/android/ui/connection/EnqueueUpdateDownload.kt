package com.quadefen.android.ui.connection

import android.content.Context

import com.quadefen.android.data.network.UpdateApi
import com.quadefen.android.data.network.UpdateDownloader

/**
 * Enqueues the download of the advertised update and returns its download id.
 */
internal fun enqueueUpdateDownload(
    context: Context,
    latestVersion: UpdateApi.VersionInfo,
): Long =
    UpdateDownloader.enqueueDownload(
        context = context,
        downloadUrl = latestVersion.downloadUrl,
    )
