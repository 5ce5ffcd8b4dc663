/*
 * Runs a one-shot TCP reachability check on the IO dispatcher and turns the outcome into a
 * readable sentence that includes the elapsed time.
 */
package com.quadefen.android.vpn

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Plain TCP connect to [host]:[port], returning a human-readable diagnostic outcome. */
internal suspend fun probeTcpConnect(host: String, port: Int): String = withContext(Dispatchers.IO) {
    val start = System.currentTimeMillis()
    // Any exception, including a connect timeout after 5000 ms, becomes a failure message instead
    // of propagating.
    runCatching {
        // use closes the socket whether or not the connect succeeds.
        Socket().use { it.connect(InetSocketAddress(host, port), 5000) }
    }.fold(
        onSuccess = { "TCP connect to $host:$port succeeded in ${System.currentTimeMillis() - start}ms" },
        onFailure = { error ->
            "TCP connect to $host:$port failed after ${System.currentTimeMillis() - start}ms: ${error::class.simpleName}: ${error.message}"
        }
    )
}
