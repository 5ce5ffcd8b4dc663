/*
 * Exercises AccountApi's status and trial calls against a MockWebServer on 127.0.0.1. Each helper
 * queues one canned reply, makes the call against the server's base URL, and then checks either
 * the returned result or the request the server recorded. Recorded requests are taken in arrival
 * order, so each takeRequest must line up with the call whose request it checks.
 */
package com.quadefen.android.data.network

import com.quadefen.android.data.model.AccountState
import java.net.InetAddress
import java.net.ServerSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class AccountApiTest {
    private val server = MockWebServer()
    /**
     * server.url("") ends in a slash, and trimming it lets the API append paths such as /account/K
     * without doubling the slash.
     */
    private val base get() = server.url("").toString().trimEnd('/')

    /**
     * Port 0 binds a free port for each test, and the server is shut down after it.
     */
    @Before fun start() = server.start(InetAddress.getByName("127.0.0.1"), 0)
    @After fun stop() = server.shutdown()

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))
    /**
     * The reply is queued before the call, with key K. hwid defaults to "hw", and passing null is
     * expected to send no HWID header.
     */
    private fun status(code: Int, body: String = "", hwid: String? = "hw"): AccountApi.Result {
        reply(code, body)
        return AccountApi.fetchStatus(base, "K", hwid)
    }
    /**
     * Reduces a failure of either result type to its cause message. A result that is not a Failure
     * throws ClassCastException, which fails the test.
     */
    private fun failure(r: Any) = (r as? AccountApi.Result.Failure)?.cause?.message ?: (r as AccountApi.CreateTrialResult.Failure).cause.message

    @Test
    fun fetchStatusBranches() {
        assertSame(AccountApi.Result.KeyNotFound, status(404, hwid = null))
        // This takes the 404 request, so the takeRequest below sees the first request of the loop.
        assertNull(server.takeRequest().getHeader("X-Vaylori-HWID"))
        AccountState.values().forEach {
            // Each state is sent lowercased, with an unknown "extra" field that parsing must
            // tolerate.
            val ok = status(200, """{"state":"${it.name.lowercase()}","devices_used":2,"extra":1}""")
            assertEquals(it, (ok as AccountApi.Result.Success).status.state)
            assertEquals(2, ok.status.devicesUsed)
        }
        val req = server.takeRequest()
        assertEquals("/account/K" to "hw", req.path to req.getHeader("X-Vaylori-HWID"))

        // A 500 fails on its status code alone, even though its body would parse.
        assertEquals("HTTP 500", failure(status(500, """{"state":"active"}""")))
        // A body holding only whitespace counts as empty.
        assertEquals("Empty response body", failure(status(200, " ")))
        assertEquals("Unknown account state: frozen", failure(status(200, """{"state":"frozen"}""")))
        // Malformed JSON and a body with no state both fail, but their messages are not fixed.
        for (broken in listOf("{broken", """{"devices_used":1}""")) assertTrue(status(200, broken) is AccountApi.Result.Failure)
        // Nothing listens on a just-closed port: no network is a Failure too.
        val dead = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        // The port is closed before the call, so the connection is refused.
        assertTrue(AccountApi.fetchStatus("http://127.0.0.1:$dead", "K", null) is AccountApi.Result.Failure)
    }

    @Test
    fun createTrialBranches() {
        // The unknown field "x" is ignored and only the key is returned.
        reply(200, """{"key":"T1","x":0}""")
        assertEquals(AccountApi.CreateTrialResult.Success("T1"), AccountApi.createTrial(base, "hw"))
        val req = server.takeRequest()
        assertEquals(listOf("POST", "/account/trial", "hw"), listOf(req.method, req.path, req.getHeader("X-Vaylori-HWID")))

        reply(403, """{"key":"T2"}""")
        // A 403 fails even though its body holds a valid key.
        assertEquals("HTTP 403", failure(AccountApi.createTrial(base, "hw")))
        reply(200, "")
        assertEquals("Empty response body", failure(AccountApi.createTrial(base, "hw")))
        reply(200, """{"other":1}""")
        // A 200 reply without a key is still a Failure.
        assertTrue(AccountApi.createTrial(base, "hw") is AccountApi.CreateTrialResult.Failure)
    }
}
