/*
 * Keeps one uniquely named periodic WorkManager job in step with the subscription auto-update
 * settings: the job is cancelled when auto-update is off, and otherwise runs every configured
 * number of hours whenever a network connection is available.
 */
package com.quadefen.android.data.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.quadefen.android.data.model.AppSettings
import java.util.concurrent.TimeUnit

object SubscriptionUpdateScheduler {
    private const val WORK_NAME = "subscription_auto_update"

    fun schedule(context: Context, settings: AppSettings) {
        val workManager = WorkManager.getInstance(context)
        if (!settings.autoUpdateSubscriptions) {
            workManager.cancelUniqueWork(WORK_NAME)
            return
        }
        val request = PeriodicWorkRequestBuilder<SubscriptionUpdateWorker>(
            settings.autoUpdateIntervalHours.toLong(),
            TimeUnit.HOURS
        )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        // UPDATE keeps an existing job under this name but applies the new interval and
        // constraints, so rescheduling after a settings change never adds a second job.
        workManager.enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }
}
