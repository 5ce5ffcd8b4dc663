package com.quadefen.android.ui.connection

import android.content.Context

import androidx.compose.runtime.MutableState

import com.quadefen.android.data.network.DownloadStallPolicy
import com.quadefen.android.data.network.UpdateDownloader
import com.quadefen.android.vpn.AppLogger

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

private class UpdateDownloadCollector(
    private val stallState: Ref.ObjectRef<DownloadStallPolicy.StallState>,
    private val downloadState: MutableState<UpdateDownloadUiState?>,
    private val context: Context,
) : FlowCollector<UpdateDownloader.DownloadEvent> {
    override suspend fun emit(event: UpdateDownloader.DownloadEvent) {
        when (event) {
            is UpdateDownloader.DownloadEvent.InProgress -> {
                val now = System.currentTimeMillis()
                // The stall state is written back on every progress event so the next observe call
                // builds on it; without this, each event would start fresh and a stall could never
                // be detected.
                stallState.element =
                    DownloadStallPolicy.observe(
                        previous = stallState.element,
                        bytesDownloaded = event.progress.bytesDownloaded,
                        nowMs = now,
                    )
                // Uses the same timestamp as observe, so both calls judge progress against one
                // instant.
                val stalled = DownloadStallPolicy.isStalled(stallState.element, now)
                downloadState.value =
                    if (stalled) {
                        AppLogger.log("Update download stalled: no progress for 30000ms")
                        UpdateDownloadUiState.Stalled
                    } else {
                        UpdateDownloadUiState.Downloading(
                            progress =
                                DownloadStallPolicy.progressDisplay(
                                    bytesDownloaded = event.progress.bytesDownloaded,
                                    totalBytes = event.progress.totalBytes,
                                ),
                        )
                    }
            }
            is UpdateDownloader.DownloadEvent.Success -> {
                // The signature check runs off the main thread.
                val verified =
                    withContext(Dispatchers.IO) {
                        UpdateDownloader.matchesInstalledCertificate(context, event.file)
                    }
                // Only a file whose certificate matches the installed app becomes ReadyToInstall;
                // a mismatch ends as Failed, so it is never offered for install.
                downloadState.value =
                    if (verified) {
                        UpdateDownloadUiState.ReadyToInstall(event.file)
                    } else {
                        AppLogger.log("Update download: signature didn't match the installed app, refusing to install")
                        UpdateDownloadUiState.Failed
                    }
            }
            is UpdateDownloader.DownloadEvent.Failed -> {
                // A failed download drops any earlier progress or stalled state and shows Failed.
                AppLogger.log("Update download failed: ${event.reason}")
                downloadState.value = UpdateDownloadUiState.Failed
            }
        }
    }
}
