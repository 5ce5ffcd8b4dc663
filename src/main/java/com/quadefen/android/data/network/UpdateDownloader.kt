package com.quadefen.android.data.network

import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Environment
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Downloads the update APK through the system DownloadManager into the app's external
 * Download/ folder, the place xml/file_paths lets the FileProvider hand to the installer.
 */
object UpdateDownloader {

    private const val FILE_NAME = "update.apk"

    /** How often [downloadEvents] polls DownloadManager. */
    private const val POLL_INTERVAL_MS = 500L

    data class Progress(val bytesDownloaded: Long, val totalBytes: Long)

    sealed class DownloadEvent {
        /** totalBytes is -1 while the size is unknown. */
        data class InProgress(val progress: Progress) : DownloadEvent()
        data class Success(val file: File) : DownloadEvent()
        data class Failed(val reason: String) : DownloadEvent()
    }

    private fun updateFile(context: Context) =
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), FILE_NAME)

    /**
     * An earlier file is deleted first, since DownloadManager would otherwise pick another name.
     */
    fun enqueueDownload(context: Context, downloadUrl: String): Long {
        updateFile(context).delete()
        val request = DownloadManager.Request(Uri.parse(downloadUrl))
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, FILE_NAME)
        return context.getSystemService(DownloadManager::class.java).enqueue(request)
    }

    /**
     * Emits InProgress on every poll, even without new bytes, so a stall can be seen, and ends
     * after Success or Failed. A download that no longer exists (cancelled) ends as Failed.
     */
    fun downloadEvents(context: Context, downloadId: Long): Flow<DownloadEvent> = flow {
        val manager = context.getSystemService(DownloadManager::class.java)
        while (true) {
            val event = manager.query(DownloadManager.Query().setFilterById(downloadId)).use { c ->
                if (!c.moveToFirst()) return@use DownloadEvent.Failed("download $downloadId no longer exists")
                fun column(name: String) = c.getColumnIndexOrThrow(name)
                when (c.getInt(column(DownloadManager.COLUMN_STATUS))) {
                    DownloadManager.STATUS_SUCCESSFUL -> DownloadEvent.Success(updateFile(context))
                    DownloadManager.STATUS_FAILED ->
                        DownloadEvent.Failed("DownloadManager reason ${c.getInt(column(DownloadManager.COLUMN_REASON))}")
                    else -> DownloadEvent.InProgress(
                        Progress(
                            c.getLong(column(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
                            c.getLong(column(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
                        ),
                    )
                }
            }
            emit(event)
            if (event !is DownloadEvent.InProgress) break
            delay(POLL_INTERVAL_MS)
        }
    }.flowOn(Dispatchers.IO)

    /**
     * True only when [file] is an APK whose signing certificates equal the installed app's. A file
     * that is no APK, or has no signers, fails.
     */
    fun matchesInstalledCertificate(context: Context, file: File): Boolean {
        val pm = context.packageManager
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val downloaded = signers(pm.getPackageArchiveInfo(file.path, flags))
        val installed = signers(pm.getPackageInfo(context.packageName, flags))
        return !downloaded.isNullOrEmpty() && downloaded == installed
    }

    @Suppress("DEPRECATION")
    private fun signers(info: PackageInfo?): Set<Signature>? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info?.signingInfo?.apkContentsSigners?.toSet()
        else info?.signatures?.toSet()
}
