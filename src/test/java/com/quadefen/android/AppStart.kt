package com.quadefen.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.work.WorkManager
import com.quadefen.android.stubs.ShadowVpnServiceBuilder
import com.quadefen.android.ui.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way its host does, prints the work its start scheduled and writes what the
 * first screen shows to target/screen.png. Robolectric is the host here and runs only under its
 * test runner, so this start class sits with the tests: `mvn -o test -Dtest=AppStart`.
 */
@RunWith(AppHostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        // The app's own start schedules the background subscription update.
        fun scheduled() = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("subscription_auto_update").get()
        val until = System.currentTimeMillis() + 10_000
        while (scheduled().isEmpty() && System.currentTimeMillis() < until) Thread.sleep(50)
        println("Scheduled work: ${scheduled()}")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
