/*
 * Sets up process-wide state for the app: the saved locale is applied to the base context before
 * anything else runs, and the logger is initialized on create. Repositories hang off the
 * application object. A background coroutine collects the settings flow and keeps subscription
 * auto-update scheduling in step with the current settings.
 */
package com.quadefen.android

import android.app.Application
import android.content.Context
import com.quadefen.android.data.repository.AccountRepository
import com.quadefen.android.data.repository.ServerRepository
import com.quadefen.android.data.repository.SettingsRepository
import com.quadefen.android.data.repository.UsageRepository
import com.quadefen.android.data.work.SubscriptionUpdateScheduler
import com.quadefen.android.util.AppLocale
import com.quadefen.android.util.LocalePrefs
import com.quadefen.android.vpn.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChangedBy

class VaylorApp : Application() {
    /**
     * Each repository is built lazily on first access and receives the application as its context,
     * so none exists until some code asks for it.
     */
    val settingsRepository: SettingsRepository by lazy { SettingsRepository(this) }
    val serverRepository: ServerRepository by lazy { ServerRepository(this) }
    val usageRepository: UsageRepository by lazy { UsageRepository(this) }
    val accountRepository: AccountRepository by lazy { AccountRepository(this) }
    /**
     * SupervisorJob keeps a failure in one launched child from cancelling the scope's other
     * children.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun attachBaseContext(base: Context) {
        // Apply the saved locale to the application context.
        super.attachBaseContext(AppLocale.wrap(base, LocalePrefs.get(base)))
    }

    override fun onCreate() {
        super.onCreate()
        AppLogger.init(this)
        appScope.launch {
            settingsRepository.settingsFlow
                .distinctUntilChangedBy {
                    // Keyed on the flag and interval as a pair, so other settings changes emit
                    // nothing, while toggling the flag or changing hours, e.g. 12 to 24,
                    // reschedules.
                    it.autoUpdateSubscriptions to it.autoUpdateIntervalHours
                }
                .collect { settings ->
                    SubscriptionUpdateScheduler.schedule(this@VaylorApp, settings)
                }
        }
    }
}
