/*
 * Drives MainActivity with VIEW intents to check that a link in each scheme the app announces
 * imports a server, and that the ad gate wake extra shows the activity over the lock screen. The
 * quadefen and v2raytun links carry a config inline, while happ, clash and the team path name a
 * subscription URL on the test server, so only those three become stored sources.
 */
package com.quadefen.android.ui

import android.content.Intent
import android.net.Uri
import com.quadefen.android.AppTestBase
import com.quadefen.android.vpn.TunnelVpnService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityLinksTest : AppTestBase() {
    /**
     * Wraps a link in an ACTION_VIEW intent, the form in which a tapped link reaches the activity.
     */
    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    @Test
    fun importsWhatALinkInEachAnnouncedSchemeCarries() {
        serve("/happ", link("happ", 1003))
        serve("/clash", link("clash", 1004))
        serve("/lists/activate/team", link("team", 1005))
        val activity = launch(view("quadefen://${link("quadefen", 1001)}"))
        await { remarks() == listOf("quadefen") }
        activity.newIntent(view("v2raytun://${link("v2raytun", 1002)}"))
        // Each await waits for the count to grow before the next intent is sent, so imports cannot
        // overlap and the final order of remarks is fixed.
        await { remarks().size == 2 }
        activity.newIntent(view("happ://$baseUrl/happ"))
        await { remarks().size == 3 }
        activity.newIntent(view("clash://$baseUrl/clash"))
        await { remarks().size == 4 }
        // "activate/" inside a subscription URL makes no activation link.
        activity.newIntent(view("quadefen://$baseUrl/lists/activate/team"))
        await { remarks().size == 5 }
        assertEquals(listOf("quadefen", "v2raytun", "happ", "clash", "team"), remarks())
        // Inline-config links add servers without a source, so exactly the three subscription URLs
        // are expected, in arrival order.
        val sources = runBlocking { app.serverRepository.subscriptionSourcesFlow.first() }.map { it.url }
        assertEquals(listOf("$baseUrl/happ", "$baseUrl/clash", "$baseUrl/lists/activate/team"), sources)
        // No account key is stored after the whole batch, so no link here was handled as an
        // account link.
        assertEquals(null, runBlocking { app.accountRepository.accountKeyFlow.first() })
    }

    @Test
    fun theAdGatesNotificationShowsTheAppOverTheLockScreen() {
        val activity = launch().get()
        // A plain launch must not turn the screen on, so the flags checked next come from the
        // extra and not from the activity's defaults.
        assertFalse(shadowOf(activity).turnScreenOn)
        launch(Intent(app, MainActivity::class.java).putExtra(TunnelVpnService.EXTRA_AD_GATE_WAKE, true)).get().let {
            assertTrue(shadowOf(it).showWhenLocked)
            assertTrue(shadowOf(it).turnScreenOn)
        }
    }
}
