package com.quadefen.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.startup.InitializationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.quadefen.android.ui.MainActivity
import com.quadefen.android.vpn.ConnectionStatus
import com.quadefen.android.vpn.VpnConnectionState
import java.io.File
import java.time.Duration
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
class ScreensSmokeTmpTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun settle() = repeat(10) {
        compose.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    private fun shot(a: Activity, name: String) {
        val view = a.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("/tmp/shot_$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun walk() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quadefen.android.androidx-startup")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        shot(a, "onb1")
        compose.onNodeWithText("Next").performClick(); settle()
        compose.onNodeWithText("Next").performClick(); settle()
        compose.onNodeWithText("Next").performClick(); settle()
        shot(a, "onb4")
        compose.onNodeWithText("Get started").performClick(); settle()
        compose.onNodeWithText("Not protected").assertExists()
        shot(a, "conn_off")
        VpnConnectionState.update(ConnectionStatus.CONNECTED); settle()
        compose.onNodeWithText("Protected").assertExists()
        compose.onNodeWithText("Connected").assertExists()
        shot(a, "conn_on")
        VpnConnectionState.update(ConnectionStatus.RECONNECTING); settle()
        compose.onNodeWithText("Traffic goes without VPN until the connection is restored").assertExists()
        VpnConnectionState.update(ConnectionStatus.DISCONNECTED); settle()
        compose.onNodeWithText("Add server").performClick(); settle()
        shot(a, "servers_empty")
        compose.onNodeWithContentDescription("Add").performClick(); settle()
        shot(a, "menu")
        compose.onNodeWithText("Enter manually").performClick(); settle()
        compose.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextInput("nonsense"); settle()
        compose.onNodeWithText("Add").performClick(); settle()
        compose.onNodeWithText("Could not load the subscription").assertExists()
        shot(a, "dialog_err")
        compose.onNodeWithText("Cancel").performClick(); settle()
        compose.onNodeWithContentDescription("Add").performClick(); settle()
        compose.onNodeWithText("Scan QR code").performClick(); settle()
        val intent = shadowOf(a).nextStartedActivityForResult
        println("CAMERA INTENT: ${intent?.intent}")
        val link = "vless://11111111-1111-1111-1111-111111111111@example.com:443?security=tls#QRServer"
        val matrix = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 300, 300)
        val bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        for (x in 0 until 300) for (y in 0 until 300) bmp.setPixel(x, y, if (matrix[x, y]) 0xFF000000.toInt() else -1)
        shadowOf(a).receiveResult(intent.intent, Activity.RESULT_OK, Intent().putExtra("data", bmp))
        settle(); Thread.sleep(500); settle()
        shot(a, "servers_after_qr")
        compose.onNodeWithText("QRServer").assertExists()
        compose.onNodeWithContentDescription("Remove").performClick(); settle(); Thread.sleep(300); settle()
        compose.onNodeWithText("QRServer").assertDoesNotExist()
        a.onBackPressedDispatcher.onBackPressed(); settle()
        shot(a, "conn_back")
        compose.onNodeWithText("Premium").performClick(); settle()
        shot(a, "account")
        compose.onNodeWithText("Enter your access key").assertExists()
    }
}
