/*
 * Runs the periodic background refresh of subscription sources. It reads the current settings and
 * the stored source list, then fetches and parses each source's body in turn and replaces that
 * source's servers with the parsed configs. A failure is logged for its source only; it never
 * stops the loop or fails the job. When at least one source yields servers and update
 * notifications are on, it posts one low-priority notification with the total server count.
 */
package com.quadefen.android.data.work

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.quadefen.android.R
import com.quadefen.android.data.network.SubscriptionFetcher
import com.quadefen.android.data.network.subscriptionOptionsFor
import com.quadefen.android.data.parser.ConfigUriParser
import com.quadefen.android.data.repository.ServerRepository
import com.quadefen.android.data.repository.SettingsRepository
import com.quadefen.android.vpn.AppLogger
import kotlinx.coroutines.flow.first

class SubscriptionUpdateWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val settingsRepository = SettingsRepository(applicationContext)
        val serverRepository = ServerRepository(applicationContext)
        val settings = settingsRepository.settingsFlow.first()

        // Settings are read at run time, so a run that starts after auto-update was switched off
        // ends as a success without fetching anything.
        if (!settings.autoUpdateSubscriptions) return Result.success()

        val sources = serverRepository.subscriptionSourcesFlow.first()
        var addedCount = 0
        for (source in sources) {
            val options = subscriptionOptionsFor(source.url, settings, androidHwid())
            // Each source is wrapped on its own, so a fetch error, the encrypted-body check or a
            // parse error skips only that source and the loop moves on.
            runCatching {
                val body = SubscriptionFetcher.fetch(source.url, options)
                // No key is available here to decrypt an age-encrypted body,
                // so fail instead of parsing ciphertext.
                if (settings.subscriptionEncrypted &&
                    SubscriptionFetcher.looksAgeEncrypted(body)
                ) {
                    throw IllegalStateException(
                        "Encrypted subscription, no key configured -- skipping background update"
                    )
                }
                ConfigUriParser.parseSubscriptionBody(body)
            }.onFailure {
                AppLogger.log(
                    "Background subscription update failed (${source.url}): ${it::class.simpleName}: ${it.message}"
                )
            }.getOrNull()?.let { configs ->
                if (configs.isNotEmpty()) {
                    // Only a non-empty result replaces the source's stored servers, so an empty
                    // parse keeps the previous list. The count adds up across sources: results of
                    // 3 and 5 servers give 8.
                    serverRepository.replaceSubscriptionSource(source.url, configs)
                    addedCount += configs.size
                    AppLogger.log("Background subscription update (${source.url}): ${configs.size} server(s)")
                }
            }
        }

        if (addedCount > 0 && settings.subscriptionUpdateNotifications) {
            notifyUpdated(addedCount)
        }
        // Success is returned even when every source failed, so WorkManager waits for the next
        // period rather than retrying.
        return Result.success()
    }

    /**
     * The device's ANDROID_ID is passed with the settings to build each source's fetch options; it
     * is null when the lookup throws.
     */
    private fun androidHwid(): String? =
        runCatching {
            Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()

    private fun notifyUpdated(addedCount: Int) {
        val manager = applicationContext.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only on first use; later runs find it and reuse it.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    applicationContext.getString(R.string.settings_subscriptions),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(
                applicationContext.getString(R.string.notification_subscription_updated, addedCount)
            )
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // The fixed ID makes each new update notification replace the previous one instead of
        // stacking.
        manager.notify(NOTIFICATION_ID, notification)
    }

    private companion object {
        const val CHANNEL_ID = "subscription_updates"
        const val NOTIFICATION_ID = 2
    }
}
