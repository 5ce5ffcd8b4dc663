package com.quadefen.android.ui

import android.content.Intent
import android.net.Uri
import com.quadefen.android.AppTestBase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class MainActivityLinksTest : AppTestBase() {
    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    @Test
    fun importsWhatALinkInEachAnnouncedSchemeCarries() {
        serve("/happ", link("happ", 1003))
        serve("/clash", link("clash", 1004))
        val activity = launch(view("quadefen://${link("quadefen", 1001)}"))
        await { remarks() == listOf("quadefen") }
        activity.newIntent(view("v2raytun://${link("v2raytun", 1002)}"))
        await { remarks().size == 2 }
        activity.newIntent(view("happ://$baseUrl/happ"))
        await { remarks().size == 3 }
        activity.newIntent(view("clash://$baseUrl/clash"))
        await { remarks().size == 4 }
        assertEquals(listOf("quadefen", "v2raytun", "happ", "clash"), remarks())
        val sources = runBlocking { app.serverRepository.subscriptionSourcesFlow.first() }.map { it.url }
        assertEquals(listOf("$baseUrl/happ", "$baseUrl/clash"), sources)
    }
}
