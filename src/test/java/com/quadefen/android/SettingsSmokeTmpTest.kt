package com.quadefen.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.startup.InitializationProvider
import com.quadefen.android.ui.MainActivity
import com.quadefen.android.vpn.AppLogger
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class SettingsSmokeTmpTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun settle() = repeat(10) {
        compose.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    private fun shot(a: Activity, name: String) {
        val view = a.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("/tmp/set_$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun open(text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick(); settle(); Thread.sleep(200); settle()
    }

    @Test
    fun walk() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quadefen.android.androidx-startup")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = a.application as VaylorApp
        AppLogger.log("hello log line")
        settle()
        compose.onNodeWithText("Skip").performClick(); settle()
        compose.onNodeWithText("Protection").performClick(); settle()
        shot(a, "protection")
        compose.onNodeWithText("Direct access").performClick(); settle()
        compose.onNodeWithText("Banks").performClick(); settle(); Thread.sleep(300); settle()
        compose.onNode(hasSetTextAction()).performTextReplacement("a.ru, b.ru"); settle(); Thread.sleep(300); settle()
        shot(a, "direct")
        val s = runBlocking { app.settingsRepository.settingsFlow.first() }
        println("BANKS=${s.directBypassBankDomains.size} CUSTOM=${s.directBypassCustomDomains}")
        compose.onNodeWithText("Selected: 2").assertExists()
        a.onBackPressedDispatcher.onBackPressed(); settle()
        open("Split tunneling")
        shot(a, "perapp")
        compose.onNodeWithText("Только выбранные").performClick(); settle(); Thread.sleep(300); settle()
        println("MODE=${runBlocking { app.settingsRepository.settingsFlow.first() }.perAppProxyMode}")
        shot(a, "perapp2")
        a.onBackPressedDispatcher.onBackPressed(); settle()
        compose.onNodeWithText("Settings").performClick(); settle()
        shot(a, "settings")
        open("Multiplexing (Mux)")
        compose.onAllNodesWithText("Multiplexing (Mux)")[1].performClick(); settle(); Thread.sleep(300); settle()
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("12"); settle(); Thread.sleep(300); settle()
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("x"); settle(); Thread.sleep(300); settle()
        shot(a, "mux")
        println("MUX=${runBlocking { app.settingsRepository.settingsFlow.first() }.let { "${it.useMux} ${it.muxTcpConcurrency} ${it.muxXudpConcurrency}" }}")
        a.onBackPressedDispatcher.onBackPressed(); settle()
        open("Statistics"); shot(a, "stats"); a.onBackPressedDispatcher.onBackPressed(); settle()
        open("Logs"); open("Посмотреть логи"); shot(a, "logviewer")
        compose.onNodeWithText("hello log line", substring = true).assertExists()
        compose.onNodeWithText("Очистить").performClick(); settle()
        compose.onNodeWithText("hello log line", substring = true).assertDoesNotExist()
        a.onBackPressedDispatcher.onBackPressed(); settle(); a.onBackPressedDispatcher.onBackPressed(); settle()
        open("FAQ"); shot(a, "faq"); a.onBackPressedDispatcher.onBackPressed(); settle()
        open("About"); open("Third-party libraries"); shot(a, "libs"); a.onBackPressedDispatcher.onBackPressed(); settle(); a.onBackPressedDispatcher.onBackPressed(); settle()
        open("VPN"); open("Excluded routes"); shot(a, "excluded"); a.onBackPressedDispatcher.onBackPressed(); settle(); a.onBackPressedDispatcher.onBackPressed(); settle()
        open("Theme"); shot(a, "theme_dd")
    }
}
