package com.quadefen.android.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val TRIAL_STARTED_AT_KEY = longPreferencesKey("free_trial_started_at_epoch_ms")

/**
 * Local, device-only free trial gate: stores the moment the trial was first
 * started in the app DataStore, against which the 3-day trial period is measured.
 */
class UsageRepository(private val context: Context) {

    val trialStartedAtFlow: Flow<Long?> = context.appDataStore.data.map { it[TRIAL_STARTED_AT_KEY] }

    /**
     * Pins the trial anchor the first time it's called on a fresh install;
     * every later call is a no-op.
     */
    suspend fun ensureTrialStarted() {
        // The null check and the write share one edit transaction, so concurrent callers cannot
        // overwrite an anchor already stored.
        context.appDataStore.edit { prefs ->
            if (prefs[TRIAL_STARTED_AT_KEY] == null) {
                prefs[TRIAL_STARTED_AT_KEY] = System.currentTimeMillis()
            }
        }
    }

    suspend fun reset() {
        // Once the anchor is removed, the next ensureTrialStarted call starts a new window from
        // the current time.
        context.appDataStore.edit { prefs ->
            prefs.remove(TRIAL_STARTED_AT_KEY)
        }
    }

    companion object {
        const val TRIAL_PERIOD_DAYS: Long = 3L
        private const val DAY_MILLIS: Long = 24L * 60L * 60L * 1000L
        private const val TRIAL_PERIOD_MILLIS: Long = TRIAL_PERIOD_DAYS * DAY_MILLIS

        /** True once [TRIAL_PERIOD_DAYS] have elapsed since [startedAt]. */
        fun isTrialExpired(startedAt: Long?, now: Long = System.currentTimeMillis()): Boolean {
            // No recorded start means the trial has not begun, which is never treated as expired.
            if (startedAt == null) return false
            return now - startedAt >= TRIAL_PERIOD_MILLIS
        }

        /** Whole days left in the trial window, always within 0..[TRIAL_PERIOD_DAYS]. */
        fun daysRemaining(startedAt: Long?, now: Long = System.currentTimeMillis()): Long {
            // A missing start counts as zero elapsed, so an unstarted trial reports the full
            // period. Integer division rounds down: started 2.5 days ago gives 2 elapsed days and
            // 1 remaining.
            val elapsedMillis = now - (startedAt ?: now)
            val elapsedDays = elapsedMillis / DAY_MILLIS
            return (TRIAL_PERIOD_DAYS - elapsedDays).coerceIn(0L, TRIAL_PERIOD_DAYS)
        }
    }
}
