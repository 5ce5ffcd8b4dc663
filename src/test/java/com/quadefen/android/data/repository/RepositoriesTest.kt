/*
 * Drives the repositories against the app's single DataStore. It covers the server list with its
 * subscription sources and selection, settings decoding, the account key and trial guards, and the
 * local trial window. Each test clears the store first, and several write raw values straight
 * under the stored keys to check how the repositories read back data they did not write.
 */
package com.quadefen.android.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.quadefen.android.AppHostRunner
import com.quadefen.android.data.model.AccountState
import com.quadefen.android.data.model.AccountStatus
import com.quadefen.android.data.model.AppSettings
import com.quadefen.android.data.model.ProtocolType
import com.quadefen.android.data.model.ServerConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppHostRunner::class)
class RepositoriesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    // The one DataStore lives as long as the class loader, so each test starts from an empty one.
    @Before fun wipe() { runBlocking { ctx.appDataStore.edit { it.clear() } } }

    /**
     * The remark equals the address so that lists of remarks or addresses read the same.
     */
    private fun srv(address: String, user: String = "u") =
        ServerConfig(remark = address, protocol = ProtocolType.VLESS, address = address, port = 443, userId = user)

    @Test
    fun dedupIgnoresIdAndRemark() {
        val a = srv("a")
        // The first entry differs from a only by id and remark. The second differs by user, and
        // "b" appears twice.
        val incoming = listOf(a.copy(id = "x", remark = "other"), srv("a", user = "v"), srv("b"), srv("b"))
        // With duplicates forbidden, only the copy of a is dropped: the first "b" is kept, and the
        // second is kept too, so duplicates are judged only against the existing list.
        assertEquals(incoming.drop(1), ServerDedup.serversToAdd(listOf(a), incoming, forbidDuplicates = true))
        // With duplicates allowed, every incoming server is kept.
        assertEquals(incoming, ServerDedup.serversToAdd(listOf(a), incoming, forbidDuplicates = false))
    }

    @Test
    fun serverListSubscriptionsAndSelection() = runBlocking<Unit> {
        val repo = ServerRepository(ctx)
        suspend fun addresses() = repo.serversFlow.first().map { it.address }
        repo.addServer(srv("own"))
        repo.replaceSubscriptionSource("u1", listOf(srv("a"), srv("b")))
        // Replacing u1 again drops a and b for c, while the user's own server stays first.
        repo.replaceSubscriptionSource("u1", listOf(srv("c")))
        repo.replaceSubscriptionSource("u2", listOf(srv("d")))
        assertEquals(listOf("own", "c", "d"), addresses())
        assertEquals(listOf(null, "u1", "u2"), repo.serversFlow.first().map { it.subscriptionUrl })
        assertEquals(listOf("u1", "u2"), repo.subscriptionSourcesFlow.first().map { it.url })
        // Removing a source takes its servers with it.
        repo.removeSubscriptionSource("u1")
        assertEquals(listOf("own", "d"), addresses())
        assertEquals(listOf("u2"), repo.subscriptionSourcesFlow.first().map { it.url })

        // Destructuring relies on exactly two servers being left. With none selected, the connect
        // target is the first server.
        val (own, d) = repo.serversFlow.first()
        assertEquals(own.id, repo.resolveConnectTargetId())
        repo.setSelected(d.id)
        assertEquals(d.id, repo.resolveConnectTargetId())
        // Removing the selected server makes the target fall back to the first server.
        repo.removeServer(d.id)
        assertEquals(listOf("own"), addresses())
        assertEquals(own.id, repo.resolveConnectTargetId())

        // The one-time dedupe keeps first occurrences and never runs again.
        repo.replaceAll(listOf(srv("x"), srv("x"), srv("y")))
        repo.dedupeExistingServersOnce()
        assertEquals(listOf("x", "y"), addresses())
        // Once the dedupe has run, later duplicates stay.
        repo.replaceAll(listOf(srv("x"), srv("x")))
        repo.dedupeExistingServersOnce()
        assertEquals(listOf("x", "x"), addresses())

        // Unreadable server JSON reads as an empty list, which leaves no connect target.
        ctx.appDataStore.edit { it[stringPreferencesKey("servers_json")] = "not json" }
        assertTrue(repo.serversFlow.first().isEmpty())
        assertNull(repo.resolveConnectTargetId())
    }

    @Test
    fun settingsDecodeFallback() = runBlocking<Unit> {
        val repo = SettingsRepository(ctx)
        val key = stringPreferencesKey("settings_json")
        assertEquals(AppSettings(), repo.settingsFlow.first())
        // An unknown field is ignored and missing fields keep their defaults.
        ctx.appDataStore.edit { it[key] = """{"socksPort":1,"removedField":true}""" }
        assertEquals(AppSettings(socksPort = 1), repo.settingsFlow.first())
        // Broken JSON reads back as all defaults rather than failing.
        ctx.appDataStore.edit { it[key] = "{broken" }
        assertEquals(AppSettings(), repo.settingsFlow.first())
        // update writes the transformed settings back.
        repo.update { it.copy(httpPort = 2) }
        assertEquals(AppSettings(httpPort = 2), repo.settingsFlow.first())
    }

    @Test
    fun accountKeyAndTrialGuards() = runBlocking<Unit> {
        val repo = AccountRepository(ctx)
        // Neither case reaches the network: no HWID to bind a trial to, or a key already saved.
        assertTrue(repo.issueTrialIfNeeded(null) is AccountRepository.TrialIssueResult.Failed)
        repo.debugOverrideStatus(AccountStatus(AccountState.ACTIVE))
        ctx.appDataStore.edit { it[booleanPreferencesKey("self_issued_trial_key")] = true }
        assertNotNull(repo.cachedStatusFlow.first())
        // Setting a key clears both the cached status and the self-issued trial flag seeded above.
        repo.setAccountKey("K")
        assertNull(repo.cachedStatusFlow.first())
        assertFalse(repo.isSelfIssuedTrialKeyFlow.first())
        assertSame(AccountRepository.TrialIssueResult.AlreadyHasKey, repo.issueTrialIfNeeded("hw"))
        assertEquals("K", repo.accountKeyFlow.first())

        // An unreadable cached status reads as null.
        ctx.appDataStore.edit { it[stringPreferencesKey("account_status_json")] = "{bad" }
        assertNull(repo.cachedStatusFlow.first())
    }

    @Test
    fun localTrialWindow() = runBlocking<Unit> {
        val day = 86_400_000L
        // With no recorded start, the trial has not expired.
        assertFalse(UsageRepository.isTrialExpired(null))
        assertFalse(UsageRepository.isTrialExpired(0, 3 * day - 1))
        // Expiry comes at exactly three days after the start.
        assertTrue(UsageRepository.isTrialExpired(0, 3 * day))
        // A start of null gives 3 days. Half a day left rounds up to 1. Past the end, the result
        // is clamped to 0, and a start later than now is clamped to 3.
        assertEquals(listOf(3L, 1L, 0L, 3L), listOf(UsageRepository.daysRemaining(null), UsageRepository.daysRemaining(0, 2 * day + day / 2),
            UsageRepository.daysRemaining(0, 10 * day), UsageRepository.daysRemaining(10 * day, 0)))

        val repo = UsageRepository(ctx)
        ctx.appDataStore.edit { it[longPreferencesKey("free_trial_started_at_epoch_ms")] = 42L }
        // An existing start time is kept, not overwritten.
        repo.ensureTrialStarted()
        assertEquals(42L, repo.trialStartedAtFlow.first())
        repo.reset()
        // After reset, a fresh start is taken from the clock, later than 42.
        repo.ensureTrialStarted()
        assertTrue(repo.trialStartedAtFlow.first()!! > 42L)
    }
}
