package com.quadefen.android.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.quadefen.android.BuildConfig
import com.quadefen.android.data.model.AccountStatus
import com.quadefen.android.data.network.AccountApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * These key names are persisted on disk, so renaming one orphans the stored value.
 */
private val ACCOUNT_KEY_KEY = stringPreferencesKey("account_key")
private val ACCOUNT_STATUS_KEY = stringPreferencesKey("account_status_json")
private val SELF_ISSUED_TRIAL_KEY = booleanPreferencesKey("self_issued_trial_key")

/**
 * The account API key + its last-fetched [AccountStatus], persisted in the app DataStore.
 */
class AccountRepository(private val context: Context) {

    /**
     * Unknown fields in stored or received JSON are ignored, and default values are written out so
     * the stored status is complete.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    val accountKeyFlow: Flow<String?> = context.appDataStore.data.map { it[ACCOUNT_KEY_KEY] }

    /**
     * A stored status that no longer decodes reads as null instead of failing the flow.
     */
    val cachedStatusFlow: Flow<AccountStatus?> = context.appDataStore.data.map { prefs ->
        prefs[ACCOUNT_STATUS_KEY]?.let { raw -> runCatching { json.decodeFromString<AccountStatus>(raw) }.getOrNull() }
    }

    /**
     * Whether the saved key was self-issued by [issueTrialIfNeeded] rather than saved through
     * [setAccountKey]. Cleared as soon as a key is saved through [setAccountKey].
     */
    val isSelfIssuedTrialKeyFlow: Flow<Boolean> = context.appDataStore.data.map { it[SELF_ISSUED_TRIAL_KEY] ?: false }

    suspend fun setAccountKey(key: String) {
        context.appDataStore.edit {
            it[ACCOUNT_KEY_KEY] = key
            it.remove(ACCOUNT_STATUS_KEY) // drop any cached status for a previous key
            // A key entered here is not self-issued.
            it.remove(SELF_ISSUED_TRIAL_KEY)
        }
    }

    suspend fun clearAccount() {
        // Removing all three entries lets issueTrialIfNeeded mint a new trial key afterwards.
        context.appDataStore.edit {
            it.remove(ACCOUNT_KEY_KEY)
            it.remove(ACCOUNT_STATUS_KEY)
            it.remove(SELF_ISSUED_TRIAL_KEY)
        }
    }

    /**
     * If no account key is saved yet and an HWID is available, mint a trial key for [hwid]
     * ([AccountApi.createTrial]), save it flagged as self-issued ([SELF_ISSUED_TRIAL_KEY]) and then
     * fetch its status. Nothing is requested when a key is already saved.
     *
     * The follow-up status fetch is best-effort and does not change the returned result: a
     * [AccountApi.Result.KeyNotFound] wipes the key again through [refresh]'s own handling, any other
     * failure leaves the key saved for a later refresh.
     */
    suspend fun issueTrialIfNeeded(hwid: String?): TrialIssueResult {
        // Any saved key, entered or self-issued, short-circuits before a network call, so this
        // method never replaces an existing key.
        if (accountKeyFlow.first() != null) return TrialIssueResult.AlreadyHasKey
        if (hwid == null) {
            return TrialIssueResult.Failed(IllegalStateException("no HWID available to self-issue a trial key"))
        }
        return when (val created = withContext(Dispatchers.IO) { AccountApi.createTrial(BuildConfig.ACCOUNT_BASE_URL, hwid) }) {
            is AccountApi.CreateTrialResult.Success -> {
                // One atomic edit sets the key, drops any status cached for an earlier key and
                // marks it self-issued, so readers never see the new key without the flag or with
                // a stale status.
                context.appDataStore.edit {
                    it[ACCOUNT_KEY_KEY] = created.key
                    it.remove(ACCOUNT_STATUS_KEY)
                    it[SELF_ISSUED_TRIAL_KEY] = true
                }
                // Best-effort: KeyNotFound wipes the key again, any other Failure leaves it saved.
                refresh(hwid)
                // Issued is returned even when the refresh above hit KeyNotFound and cleared the
                // key again; read accountKeyFlow for the current state.
                TrialIssueResult.Issued(created.key)
            }
            is AccountApi.CreateTrialResult.Failure -> TrialIssueResult.Failed(created.cause)
        }
    }

    /** Fetch+cache status for the saved key with [hwid]. Null if no key is saved (nothing to refresh). */
    suspend fun refresh(hwid: String?): AccountApi.Result? {
        val key = accountKeyFlow.first() ?: return null
        val result = withContext(Dispatchers.IO) { AccountApi.fetchStatus(BuildConfig.ACCOUNT_BASE_URL, key, hwid) }
        when (result) {
            is AccountApi.Result.Success -> context.appDataStore.edit {
                it[ACCOUNT_STATUS_KEY] = json.encodeToString(AccountStatus.serializer(), result.status)
            }
            // The key no longer exists - drop it so the UI returns to the entry state.
            AccountApi.Result.KeyNotFound -> clearAccount()
            is AccountApi.Result.Failure -> Unit // transient: keep the previously cached status/key
        }
        // The raw result is returned in every branch so callers can tell KeyNotFound from a
        // transient Failure; null means only that no key was saved.
        return result
    }

    /**
     * Persist a synthetic [status] as the cached account status, skipping the network entirely.
     * Leaves [ACCOUNT_KEY_KEY] and [SELF_ISSUED_TRIAL_KEY] exactly as they are.
     */
    suspend fun debugOverrideStatus(status: AccountStatus) {
        context.appDataStore.edit {
            // The next successful refresh or setAccountKey replaces or removes this status.
            it[ACCOUNT_STATUS_KEY] = json.encodeToString(AccountStatus.serializer(), status)
        }
    }

    /**
     * Outcome of [issueTrialIfNeeded], returned rather than thrown.
     */
    sealed class TrialIssueResult {
        /** A key was already saved — nothing was attempted; see [issueTrialIfNeeded]'s guard. */
        object AlreadyHasKey : TrialIssueResult()

        /** No HWID was available to bind a new key to, or minting the key failed. */
        data class Failed(val cause: Throwable) : TrialIssueResult()

        /** A fresh trial key was minted and saved (see [key]); a follow-up [refresh] was attempted. */
        data class Issued(val key: String) : TrialIssueResult()
    }
}
