package com.quadefen.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.startup.InitializationProvider
import com.quadefen.android.stubs.ShadowVpnServiceBuilder
import com.quadefen.android.ui.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way its host does and writes what the first screen shows to
 * target/screen.png. Robolectric is the host here and runs only under its test runner, so this
 * start class sits with the tests: `mvn -o test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class AppStart {
    @Test
    fun start() {
        // The system creates the manifest's content providers on a device; Robolectric doesn't.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quadefen.android.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
