/*
 * Keeps the server list, the selected server id and the subscription sources as JSON strings in
 * the shared preferences DataStore. The read flows decode on each emission and fall back to an
 * empty list when a key is missing or its JSON fails to parse. Each write runs inside one
 * DataStore edit that decodes the current JSON, changes the list and writes it back, so that read
 * and write happen together. resolveConnectTargetId combines the stored list with settings from
 * SettingsRepository to pick the server to connect to.
 */
package com.quadefen.android.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.quadefen.android.data.model.AutoServer
import com.quadefen.android.data.model.ConnectToMode
import com.quadefen.android.data.model.ServerConfig
import com.quadefen.android.data.model.SubscriptionSource
import com.quadefen.android.vpn.PingTester
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

private val SERVERS_KEY = stringPreferencesKey("servers_json")
private val SELECTED_SERVER_KEY = stringPreferencesKey("selected_server_id")
private val SUBSCRIPTION_SOURCES_KEY = stringPreferencesKey("subscription_sources_json")
/**
 * Set after the one-time duplicate cleanup, so that dedupeExistingServersOnce does nothing on
 * later calls.
 */
private val DEDUP_MIGRATION_V1_DONE_KEY = booleanPreferencesKey("dedup_migration_v1_done")

class ServerRepository(private val context: Context) {

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // Created on first use; it reads the same appDataStore, so settings and servers come from one
    // store.
    private val settingsRepository by lazy { SettingsRepository(context) }

    val serversFlow: Flow<List<ServerConfig>> =
        context.appDataStore.data.map { prefs ->
            prefs[SERVERS_KEY]?.let {
                // A corrupt or incompatible stored list yields an empty list instead of an
                // exception, so the flow keeps emitting; the stored string stays as it is until a
                // later write replaces it.
                runCatching { json.decodeFromString(ListSerializer(ServerConfig.serializer()), it) }
                    .getOrDefault(emptyList())
            } ?: emptyList()
        }

    val selectedServerIdFlow: Flow<String?> =
        context.appDataStore.data.map { prefs -> prefs[SELECTED_SERVER_KEY] }

    val subscriptionSourcesFlow: Flow<List<SubscriptionSource>> =
        context.appDataStore.data.map { prefs ->
            prefs[SUBSCRIPTION_SOURCES_KEY]?.let {
                runCatching { json.decodeFromString(ListSerializer(SubscriptionSource.serializer()), it) }
                    .getOrDefault(emptyList())
            } ?: emptyList()
        }

    // Replaces every server tagged with this subscription url with the given list, and registers
    // the url as a source if it is new. Example: stored [A(url1), B(url2)], replacing url1 with
    // [C] gives [B, C(url1)]; servers from other sources keep their order and the new ones go
    // last.
    suspend fun replaceSubscriptionSource(url: String, servers: List<ServerConfig>) {
        context.appDataStore.edit { prefs ->
            // Remove old servers from this source, add new ones
            val current = prefs[SERVERS_KEY]?.let {
                runCatching { json.decodeFromString(ListSerializer(ServerConfig.serializer()), it) }
                    .getOrDefault(emptyList())
            } ?: emptyList()
            val withoutOld = current.filter { it.subscriptionUrl != url }
            // Tagging each new server with the url is what lets later refreshes and
            // removeSubscriptionSource find these servers again.
            val withNew = withoutOld + servers.map { it.copy(subscriptionUrl = url) }
            prefs[SERVERS_KEY] = json.encodeToString(ListSerializer(ServerConfig.serializer()), withNew)

            // Add to sources if not already present
            val sources = prefs[SUBSCRIPTION_SOURCES_KEY]?.let {
                runCatching { json.decodeFromString(ListSerializer(SubscriptionSource.serializer()), it) }
                    .getOrDefault(emptyList())
            } ?: emptyList()
            // The check is by url, so repeated refreshes of one subscription do not add duplicate
            // source entries.
            if (sources.none { it.url == url }) {
                val updatedSources = sources + SubscriptionSource(url = url)
                prefs[SUBSCRIPTION_SOURCES_KEY] = json.encodeToString(ListSerializer(SubscriptionSource.serializer()), updatedSources)
            }
        }
    }

    // Drops the source entry and every server tagged with its url in the same edit, so the two
    // keys change together.
    suspend fun removeSubscriptionSource(url: String) {
        context.appDataStore.edit { prefs ->
            val servers = prefs[SERVERS_KEY]?.let {
                runCatching { json.decodeFromString(ListSerializer(ServerConfig.serializer()), it) }
                    .getOrDefault(emptyList())
            } ?: emptyList()
            prefs[SERVERS_KEY] = json.encodeToString(
                ListSerializer(ServerConfig.serializer()),
                servers.filter { it.subscriptionUrl != url }
            )

            val sources = prefs[SUBSCRIPTION_SOURCES_KEY]?.let {
                runCatching { json.decodeFromString(ListSerializer(SubscriptionSource.serializer()), it) }
                    .getOrDefault(emptyList())
            } ?: emptyList()
            prefs[SUBSCRIPTION_SOURCES_KEY] = json.encodeToString(
                ListSerializer(SubscriptionSource.serializer()),
                sources.filter { it.url != url }
            )
        }
    }

    // Removes stored duplicates, keeping the first server of each ServerDedup identity, then sets
    // the flag. Example: [A, B, A'] where A' matches A gives [A, B]. The flag is set even when
    // nothing changed or the list failed to parse.
    suspend fun dedupeExistingServersOnce() {
        context.appDataStore.edit { prefs ->
            if (prefs[DEDUP_MIGRATION_V1_DONE_KEY] == true) return@edit
            val existing = prefs[SERVERS_KEY]?.let {
                runCatching { json.decodeFromString(ListSerializer(ServerConfig.serializer()), it) }
                    .getOrDefault(emptyList())
            } ?: emptyList()
            val deduped = existing.distinctBy { ServerDedup.identity(it) }
            // Rewrites the servers key only when something was removed.
            if (deduped.size != existing.size) {
                prefs[SERVERS_KEY] = json.encodeToString(ListSerializer(ServerConfig.serializer()), deduped)
            }
            prefs[DEDUP_MIGRATION_V1_DONE_KEY] = true
        }
    }

    // Appends without any duplicate check.
    suspend fun addServer(server: ServerConfig) = mutate { it + server }

    // Removes every server with that id; the selected id is not cleared here.
    suspend fun removeServer(id: String) = mutate { it.filterNot { s -> s.id == id } }

    // Overwrites the whole list without reading it, so subscription tags and order come only from
    // the given list.
    suspend fun replaceAll(servers: List<ServerConfig>) {
        context.appDataStore.edit { prefs ->
            prefs[SERVERS_KEY] = json.encodeToString(ListSerializer(ServerConfig.serializer()), servers)
        }
    }

    // Stores the id without checking that it exists; resolveConnectTargetId checks that later.
    suspend fun setSelected(id: String) {
        context.appDataStore.edit { prefs -> prefs[SELECTED_SERVER_KEY] = id }
    }

    // Picks a server id according to the connectToMode setting, or returns null when no servers
    // are stored.
    suspend fun resolveConnectTargetId(): String? {
        val servers = serversFlow.first()
        if (servers.isEmpty()) return null

        val settings = settingsRepository.settingsFlow.first()
        val selectedId = when (settings.connectToMode) {
            ConnectToMode.LAST_USED -> selectedServerIdFlow.first()
            // RANDOM returns at once and skips the selected-id check below.
            ConnectToMode.RANDOM -> return servers.random().id
            ConnectToMode.LOWEST_LATENCY -> {
                // Reads settingsFlow a second time to get pingTestUrl.
                val latencies = PingTester.pingServers(context, servers, settingsRepository.settingsFlow.first().pingTestUrl)
                // Servers with a null ping result are ignored, and if none answered, the first
                // stored server is used. Example: {a:120, b:null, c:45} picks c.
                return latencies
                    .filterValues { it != null }
                    .minByOrNull { it.value!! }
                    ?.key
                    ?: servers.first().id
            }
        }

        // The stored selection is used only when it is not AutoServer.ID and still names a stored
        // server; otherwise, for example after the selected server was removed, the first server
        // is used.
        return if (selectedId != null && selectedId != AutoServer.ID && servers.any { it.id == selectedId }) {
            selectedId
        } else {
            servers.first().id
        }
    }

    // Shared read-modify-write for addServer and removeServer. An unreadable stored list is
    // treated as empty, so transform's result then overwrites it.
    private suspend fun mutate(transform: (List<ServerConfig>) -> List<ServerConfig>) {
        context.appDataStore.edit { prefs ->
            val current = prefs[SERVERS_KEY]?.let {
                runCatching { json.decodeFromString(ListSerializer(ServerConfig.serializer()), it) }
                    .getOrDefault(emptyList())
            } ?: emptyList()
            prefs[SERVERS_KEY] = json.encodeToString(ListSerializer(ServerConfig.serializer()), transform(current))
        }
    }
}
