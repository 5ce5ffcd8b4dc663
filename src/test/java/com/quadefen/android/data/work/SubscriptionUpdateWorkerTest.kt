/*
 * Runs SubscriptionUpdateWorker once against the local provider server. It checks that a source's
 * stored servers are replaced by what its URL now serves, and that one notification reports the
 * new count.
 */
package com.quadefen.android.data.work

import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.quadefen.android.AppTestBase
import com.quadefen.android.data.parser.ConfigUriParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SubscriptionUpdateWorkerTest : AppTestBase() {
    @Test
    fun replacesASourcesServersAndPostsItsNotification() {
        val url = "$baseUrl/sub"
        // Seeds the source with one old server so that the replacement is visible.
        runBlocking { app.serverRepository.replaceSubscriptionSource(url, ConfigUriParser.parseSubscriptionBody(link("old", 1001))) }
        // The body holds two share links, one per line.
        serve("/sub", "${link("new-a", 1002)}\n${link("new-b", 1003)}")

        val worker = TestListenableWorkerBuilder<SubscriptionUpdateWorker>(app).build()
        // doWork is called directly, so no WorkManager scheduling is involved.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })

        assertEquals(listOf("new-a", "new-b"), remarks())
        // Every server left is tagged with the source URL.
        assertEquals(setOf(url), servers().map { it.subscriptionUrl }.toSet())
        // single() fails if the worker posted no notification or more than one.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Subscriptions updated. New servers: 2", posted.extras.getString(Notification.EXTRA_TEXT))
    }
}
