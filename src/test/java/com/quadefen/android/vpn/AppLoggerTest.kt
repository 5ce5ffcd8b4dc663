/*
 * Checks that AppLogger masks the subscription segment before a line reaches app_log.txt in the
 * files directory, and that a later init rebuilds the in-memory entries from that file, keeping
 * only the newest 200 valid lines.
 */
package com.quadefen.android.vpn

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quadefen.android.AppHostRunner
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppHostRunner::class)
class AppLoggerTest {
    @Test
    fun redactsKeysAndRestoresFromDisk() {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        val file = File(ctx.filesDir, "app_log.txt")
        AppLogger.init(ctx)
        // clear runs first so that earlier entries cannot make single() fail.
        AppLogger.clear()
        AppLogger.log("GET https://h/subscription/SECRET123/list\tdone")
        val saved = file.readText()
        assertFalse(saved.contains("SECRET123"))
        assertEquals("GET https://h/subscription/<redacted>/list\tdone", AppLogger.entries.value.single().message)

        // A fresh process: nothing in memory, and init reads the file back (tabs in messages kept).
        AppLogger.clear()
        file.writeText(saved)
        AppLogger.init(ctx)
        assertEquals("GET https://h/subscription/<redacted>/list\tdone", AppLogger.entries.value.single().message)

        // Only the newest 200 lines return; lines without a numeric timestamp are dropped.
        AppLogger.clear()
        file.writeText((1..205).joinToString("\n") { "$it\tm$it" } + "\nno tab\nx\ty")
        AppLogger.init(ctx)
        val restored = AppLogger.entries.value
        assertEquals(200, restored.size)
        assertTrue(restored.first().timestamp == 6L && restored.last().message == "m205")
        AppLogger.clear()
    }
}
