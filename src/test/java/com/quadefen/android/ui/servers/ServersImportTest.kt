/*
 * Adds servers through each entry of the Servers tab's Add menu and checks the stored remarks
 * after each: clipboard paste, QR scan answered with a generated QR image as the camera result, a
 * typed link, and JSON configs. It also checks that a repeated JSON text or link adds nothing, and
 * that text which is not a link shows an error while the count stays at five.
 */
package com.quadefen.android.ui.servers

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.quadefen.android.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ServersImportTest : AppTestBase() {

    /**
     * Opens the Add menu and picks the kind; with text it types into the dialog and presses Add,
     * waiting for the dialog to close only when the input should be accepted, since a refused
     * input leaves it open with its error.
     */
    private fun add(kind: String, text: String? = null, accepted: Boolean = true) {
        compose.onNodeWithContentDescription("Add").performClick(); settle()
        tap(kind)
        if (text != null) {
            compose.onNode(hasSetTextAction()).performTextInput(text); settle()
            tap("Add")
            if (accepted) awaitDialogClosed()
        }
    }

    /** The subscription URL kind: [com.quadefen.android.ui.settings.screens.SubscriptionSourcesTest]. */
    @Test
    fun addsAServerFromEachImportKind() {
        val activity = launchPastOnboarding().get()
        tap("Servers")
        compose.onNodeWithText("No servers yet").assertExists()

        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // A link placed on the clipboard is imported when the paste entry is chosen, with no
        // dialog typing.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, link("clip", 1003)))
        add("Paste from clipboard")
        await { "clip" in remarks() }

        add("Scan QR code")
        // Encodes the link as a 300 by 300 QR matrix and paints it pixel by pixel into a bitmap,
        // black for set cells.
        val matrix = QRCodeWriter().encode(link("qr", 1004), BarcodeFormat.QR_CODE, 300, 300)
        val image = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        for (x in 0 until 300) for (y in 0 until 300) image.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        val camera = shadowOf(activity).nextStartedActivityForResult
        // Answers the started camera activity with the bitmap in the data extra as a successful
        // result.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", image))
        await { "qr" in remarks() }
        settle()

        add("Enter manually", link("manual", 1005))
        add("Paste JSON config", """{"remark":"json","outbounds":[]}""")
        await { remarks().size == 4 }
        assertEquals(listOf("clip", "qr", "manual", "json"), remarks())
        // JSON configs are told apart by their text; the same text again, or the same link, is a duplicate.
        add("Paste JSON config", """{"ps":"json-b","outbounds":[{"protocol":"blackhole"}]}""")
        await { remarks().size == 5 }
        add("Paste JSON config", """{"remark":"json","outbounds":[]}""")
        // Same port as the earlier manual link but a new remark; the list still ends at five
        // entries.
        add("Enter manually", link("manual-again", 1005))
        assertEquals(listOf("clip", "qr", "manual", "json", "json-b"), remarks())

        add("Enter manually", "not a link", accepted = false)
        // Text that is not a link shows the subscription error and the dialog stays open.
        compose.onNodeWithText("Could not load the subscription").assertExists()
        assertEquals(5, remarks().size)
    }
}
