/*
 * Follows one subscription source through its life: added from the Servers tab, listed under
 * Settings with its server count, refreshed to a new body, and deleted. The body served at the sub
 * path is swapped between steps, so refreshing from a, b to a, c, d both drops b and adds two, and
 * deleting the source removes its servers with it.
 */
package com.quadefen.android.ui.settings.screens

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.quadefen.android.AppTestBase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SubscriptionSourcesTest : AppTestBase() {
    /**
     * URLs of the stored subscription sources, read once.
     */
    private fun sources() = runBlocking { app.serverRepository.subscriptionSourcesFlow.first() }.map { it.url }

    @Test
    fun importsRefreshesAndDeletesASource() {
        val url = "$baseUrl/sub"
        // Serves two links, one per line, as the subscription body.
        serve("/sub", "${link("a", 1001)}\n${link("b", 1002)}")
        launchPastOnboarding()
        tap("Servers")
        compose.onNodeWithContentDescription("Add").performClick(); settle()
        tap("Add subscription")
        compose.onNode(hasSetTextAction()).performTextInput(url); settle()
        tap("Add")
        awaitDialogClosed()
        assertEquals(listOf("a", "b"), remarks())
        assertEquals(listOf(url), sources())

        tap("Settings")
        // Scrolls the settings list to the Subscriptions row, which may start off screen.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Subscriptions"))
        tap("Subscriptions")
        compose.onNodeWithText(url).assertExists()
        compose.onNodeWithText("Servers: 2").assertExists()

        serve("/sub", "${link("a", 1001)}\n${link("c", 1003)}\n${link("d", 1004)}")
        tap("Refresh")
        // Refresh replaces the source's servers with the new body: b is gone, c and d are added.
        await { remarks() == listOf("a", "c", "d") }
        settle()
        compose.onNodeWithText("Servers: 3").assertExists()

        tap("Delete")
        compose.onNodeWithText("Delete subscription?").assertExists()
        // Takes the last node with the Delete text, the dialog's confirm, instead of the row
        // button that opened it.
        compose.onAllNodesWithText("Delete").onLast().performClick(); settle()
        await { sources().isEmpty() && servers().isEmpty() }
        settle()
        compose.onNodeWithText(url).assertDoesNotExist()
    }
}
