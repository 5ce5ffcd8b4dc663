package com.quadefen.android.ui.connection

/**
 * Example: a 400 by 800 dp area gives min(200, 224) = 200 dp.
 */
object LargeFontLayoutPolicy {

    /**
     * Diameter of the connect dial, clamped to 150–220 dp.
     */
    fun connectDialDiameterDp(maxWidthDp: Float, maxHeightDp: Float): Float =
        minOf(maxWidthDp * 0.50f, maxHeightDp * 0.28f)
            .coerceIn(150f, 220f)
}
