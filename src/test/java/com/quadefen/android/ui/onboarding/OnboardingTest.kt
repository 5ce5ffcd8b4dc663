/*
 * Pages through onboarding from its first screen to the connection screen; on the last page Skip
 * is gone, and Get started opens the main tabs with the tunnel shown disconnected.
 */
package com.quadefen.android.ui.onboarding

import androidx.compose.ui.test.onNodeWithText
import com.quadefen.android.AppTestBase
import org.junit.Test

class OnboardingTest : AppTestBase() {
    @Test
    fun pagesThroughToTheConnectionScreen() {
        launch()
        compose.onNodeWithText("A private connection").assertExists()
        repeat(3) { tap("Next") }
        compose.onNodeWithText("Bring your own servers").assertExists()
        compose.onNodeWithText("Skip").assertDoesNotExist()
        tap("Get started")
        compose.onNodeWithText("Premium").assertExists()
        compose.onNodeWithText("Disconnected").assertExists()
        compose.onNodeWithText("Servers").assertExists()
    }
}
