package com.quadefen.android

import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.quadefen.android.data.repository.appDataStore
import com.quadefen.android.stubs.ShadowVpnServiceBuilder
import com.quadefen.android.ui.MainActivity
import com.quadefen.android.vpn.ConnectionStatus
import com.quadefen.android.vpn.TunnelVpnService
import com.quadefen.android.vpn.VpnConnectionState
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as its host does (content providers, then MainActivity), for the job tests.
 * The provider URLs of BuildConfig point at [provider], a stand-in on 127.0.0.1 that refuses
 * (404) whatever a test does not [serve].
 */
@RunWith(AppHostRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()

    val app: VaylorApp get() = ApplicationProvider.getApplicationContext()

    val provider = MockWebServer()
    private val routes = java.util.concurrent.ConcurrentHashMap<String, MockResponse>()
    val baseUrl get() = BuildConfig.ACCOUNT_BASE_URL

    /** Answers [path] with [body] (or [response]) from now on. */
    fun serve(path: String, body: String = "", response: MockResponse = MockResponse().setBody(body)) {
        routes[path] = response
    }

    @Before
    fun startHost() {
        // BuildConfig is read once per sandbox class loader, which test classes may share.
        check(BuildConfig.ACCOUNT_BASE_URL == System.getProperty("vaylor.accountBaseUrl")) { "BuildConfig was loaded before the test set its URLs" }
        provider.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = routes[request.path] ?: MockResponse().setResponseCode(404)
        }
        provider.start(InetAddress.getByName("127.0.0.1"), URI(BuildConfig.ACCOUNT_BASE_URL).port)
        // The store is one per process; a sandbox shared by test classes keeps it.
        runBlocking { withTimeout(10_000) { app.appDataStore.edit { it.clear() } } }
    }

    private val activities = mutableListOf<ActivityController<MainActivity>>()

    /**
     * DataStore runs an edit's transform in its caller's context; one left on the main looper,
     * which the next test no longer runs, would block the store for the rest of the sandbox. So
     * the activities (and their view models) end here and the looper runs until the store is free.
     */
    @After
    fun stopHost() {
        stopTunnel()
        activities.forEach { it.pause().stop().destroy() }
        val free = CoroutineScope(Dispatchers.IO).async { app.appDataStore.edit { it.clear() } }
        val until = System.currentTimeMillis() + 10_000
        while (!free.isCompleted && System.currentTimeMillis() < until) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        provider.shutdown()
    }

    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).setup().also { activities += it; settle() }

    /** Starts the app and skips onboarding to the connection screen. */
    fun launchPastOnboarding(intent: Intent? = null) = launch(intent).also { tap("Skip") }

    fun tap(text: String) {
        compose.onNodeWithText(text).performClick()
        settle()
    }

    /** Types [text] into [field] key by key, letting the app settle after each key as a user does. */
    fun typeKeys(field: SemanticsNodeInteraction, text: String) {
        field.performTextClearance(); settle()
        text.forEach { field.performTextInput(it.toString()); settle() }
        field.assert(hasText(text))
    }

    fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** A VLESS share link to 127.0.0.1:[port]. */
    fun link(name: String, port: Int) = "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:$port?type=tcp#$name"

    fun servers() = runBlocking { app.serverRepository.serversFlow.first() }
    fun remarks() = servers().map { it.remark }

    /** Lets frames, dialogs and the main looper catch up after an action. */
    fun settle() = repeat(10) {
        // Robolectric drops the main looper's messages between tests, which can leave compose's UI
        // dispatcher stalled for the rest of the sandbox, and with it the snapshot notifications
        // that tell compose of state written outside a frame (a dialog closed by a callback).
        Snapshot.sendApplyNotifications()
        compose.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    /** The TunnelVpnService that [runStartedServices] runs. */
    var tunnel: ServiceController<TunnelVpnService>? = null
        private set

    /** Hands the intents the app started for TunnelVpnService to it, as the system does. */
    fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.component?.className != TunnelVpnService::class.java.name) continue
            val running = tunnel?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
            tunnel = (running ?: Robolectric.buildService(TunnelVpnService::class.java).create()).withIntent(intent).startCommand(0, 0)
        }
    }

    /** Run first by [stopHost]. */
    private fun stopTunnel() {
        // A test that failed while connected must not hand the next one a live tunnel.
        val service = tunnel ?: return
        service.withIntent(TunnelVpnService.disconnectIntent(app)).startCommand(0, 0)
        // The teardown goes on after DISCONNECTED is announced, up to stopSelf().
        await { VpnConnectionState.status.value == ConnectionStatus.DISCONNECTED && shadowOf(service.get()).isStoppedBySelf }
    }

    /**
     * Waits until a dialog that the app closes on its own (after a store or network call) is gone,
     * so that the next step does not act while its window is being removed.
     */
    fun awaitDialogClosed() {
        await { ShadowDialog.getLatestDialog()?.isShowing != true }
        settle()
    }

    /** Settles until [done] holds, for work on other threads (network, DataStore). */
    fun await(done: () -> Boolean) {
        repeat(100) {
            if (done()) return
            settle()
            Thread.sleep(50)
        }
        check(done()) { "timed out" }
    }

    companion object {
        init {
            // One free port per JVM for the provider stand-in, set before BuildConfig is loaded.
            if (System.getProperty("vaylor.accountBaseUrl") == null) {
                val port = ServerSocket(0).use { it.localPort }
                System.setProperty("vaylor.accountBaseUrl", "http://127.0.0.1:$port")
                System.setProperty("vaylor.updateCheckUrl", "http://127.0.0.1:$port/version.json")
            }
        }
    }
}
