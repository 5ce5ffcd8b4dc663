/*
 * Covers the Premium account flow against the test server: entering a key and seeing its state,
 * losing it when the server answers 404, the trial bootstrap that sends the device's ANDROID_ID,
 * and activation links in both the custom scheme and the server-URL form. Each test stages the
 * server responses before the UI step that triggers the request, then waits on rendered text or
 * stored repository state instead of fixed delays.
 */
package com.quadefen.android.ui.account

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.quadefen.android.AppTestBase
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTestBase() {
    /**
     * Reads the stored account key once; null means no key is kept.
     */
    private fun key() = runBlocking { app.accountRepository.accountKeyFlow.first() }

    @Test
    fun appliesAKeyThenTheRefusingStandInDropsIt() {
        serve("/account/KEY-1", """{"state":"active","devices_used":1,"devices_limit":3}""")
        launchPastOnboarding()
        tap("Premium")
        compose.onNode(hasSetTextAction()).performTextInput("KEY-1"); settle()
        tap("Add key")
        await { shown("Active") }
        compose.onNodeWithText("KEY-1").assertExists()
        compose.onNodeWithText("Devices: 1 of 3").assertExists()

        // Serving the same path with a 404 makes the next refresh treat the key as unknown: the
        // key is cleared from storage and the entry field returns.
        serve("/account/KEY-1", response = MockResponse().setResponseCode(404))
        tap("Refresh")
        await { shown("Key not found") }
        assertEquals(null, key())
        compose.onNodeWithText("Enter your access key").assertExists()
    }

    @Test
    fun trialBootstrapFailsThenItsRetryLoadsTheServers() {
        // Sets the device ID the trial request must carry; with no trial response served yet, the
        // Servers tab fails to load.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "hwid-1")
        launchPastOnboarding()
        tap("Servers")
        await { shown("Could not load the server list. Check your connection and try again.") }

        // The responses chain: trial returns the key, then the account and subscription for that
        // key are fetched, so all three must be served before Retry.
        serve("/account/trial", """{"key":"TRIAL-1"}""")
        serve("/account/TRIAL-1", """{"state":"trial"}""")
        serve("/subscription/TRIAL-1", link("trial", 1001))
        tap("Retry")
        await { remarks() == listOf("trial") }
        assertEquals("TRIAL-1", key())
        // Drains recorded requests with zero wait until the trial one; the sequence ends at the
        // first null, and first then throws if the trial request was never made.
        val trialRequest = generateSequence { provider.takeRequest(0, TimeUnit.SECONDS) }.first { it.path == "/account/trial" }
        assertEquals("hwid-1", trialRequest.getHeader("X-Vaylori-HWID"))
        settle()
        compose.onNodeWithText("Could not load the server list. Check your connection and try again.").assertDoesNotExist()
    }

    @Test
    fun activationLinkLandsOnTheAccountWithItsKeyAndTheTelegramRequiredState() {
        serve("/account/ACT-1", """{"state":"telegram_required"}""")
        serve("/subscription/ACT-1", link("act", 1001))
        // The custom-scheme activation path carries the key ACT-1, which also names the
        // subscription fetched next.
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("quadefen://activate/ACT-1")))
        val activity = controller.get()
        await { shown("Messenger link required") }
        compose.onNodeWithText("Account").assertExists()
        compose.onNodeWithText("ACT-1").assertExists()
        await { remarks() == listOf("act") }

        // Robolectric reports no verified state for the account host, so the notice shows.
        tap("Open settings")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, settings.action)
        assertEquals("package:com.quadefen.android", settings.dataString)

        // Back from the system settings screen, the account page still shows its link-required
        // notice.
        activity.onBackPressedDispatcher.onBackPressed(); settle()
        compose.onNodeWithText("Account link required").assertExists()

        serve("/account/ACT-2", """{"state":"active"}""")
        // The same activation path on the server's own URL is handled too and replaces the shown
        // key with ACT-2.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$baseUrl/activate/ACT-2"))); settle()
        await { shown("ACT-2") }
        compose.onNodeWithText("Account").assertExists()
    }
}
