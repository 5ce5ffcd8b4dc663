/*
 * Walks the in-app update flow: a version file on the test server announces a newer build, the
 * banner downloads it through DownloadManager, and only an APK whose signature matches the
 * installed app's is offered for install. DownloadManager here moves no data, so the test sets
 * each request's progress and status itself and registers the signing info the package manager
 * reports for the downloaded file.
 */
package com.quadefen.android.ui.connection

import android.app.DownloadManager
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Environment
import com.quadefen.android.AppTestBase
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateBannerTest : AppTestBase() {
    /**
     * Builds signing info holding one signature from the given hex text, used for both the
     * installed app and the downloaded archive.
     */
    private fun signedBy(cert: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }

    @Test
    fun downloadsANewerVersionAndOffersOnlyAFileSignedLikeTheApp() {
        serve("/version.json", """{"version_code":20,"version_name":"2.0","download_url":"$baseUrl/app.apk"}""")
        val packages = shadowOf(app.packageManager)
        // The installed app's signature, which the downloaded file is compared against.
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy("0a0b")
        val activity = launchPastOnboarding().get()
        await { shown("Version 2.0 is available") }
        tap("Update")

        val manager = app.getSystemService(DownloadManager::class.java)
        val downloads = shadowOf(manager)
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")
        /** Plays DownloadManager: delivers [file] signed with [cert] for the [n]th request. */
        fun deliver(n: Int, cert: String) {
            await { downloads.requestCount == n }
            // Reads the ID in the last row the query returns and treats that as the current
            // request.
            val id = manager.query(DownloadManager.Query()).use { c -> generateSequence { if (c.moveToNext()) c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.last() }
            val request = shadowOf(downloads.getRequest(id))
            assertEquals("$baseUrl/app.apk", request.uri.toString())
            // Ten MB total with five done gives the "50% (5 of 10 MB)" text awaited next.
            request.totalSize = 10L shl 20
            request.bytesSoFar = 5L shl 20
            request.status = DownloadManager.STATUS_RUNNING
            await { shown("Downloading update… 50% (5 of 10 MB)") }
            file.writeText("apk")
            packages.setPackageArchiveInfo(file.path, PackageInfo().apply { signingInfo = signedBy(cert) })
            request.status = DownloadManager.STATUS_SUCCESSFUL
        }

        // The first file carries a different signature, so it must be refused with the failure
        // message and a retry offered.
        deliver(1, "0c0d")
        await { shown("The update could not be downloaded") }
        tap("Try again")
        deliver(2, "0a0b")
        await { shown("Install") }
        tap("Install")
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer receives a content URI from the app's file provider, not a file path.
        assertEquals("content://com.quadefen.android.fileprovider/updates/update.apk", install.data.toString())
    }
}
