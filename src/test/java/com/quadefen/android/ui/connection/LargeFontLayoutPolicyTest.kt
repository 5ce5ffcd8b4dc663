/*
 * Checks that the connect dial diameter follows the screen size but stays within 150 to 220 dp;
 * for example 800 by 700 yields 196 and 400 by 800 yields 200.
 */
package com.quadefen.android.ui.connection

import org.junit.Assert.assertEquals
import org.junit.Test

class LargeFontLayoutPolicyTest {
    @Test
    fun dialDiameterClamped() {
        assertEquals(200f, LargeFontLayoutPolicy.connectDialDiameterDp(400f, 800f), 0.01f)
        assertEquals(196f, LargeFontLayoutPolicy.connectDialDiameterDp(800f, 700f), 0.01f)
        assertEquals(150f, LargeFontLayoutPolicy.connectDialDiameterDp(200f, 800f), 0.01f)
        assertEquals(220f, LargeFontLayoutPolicy.connectDialDiameterDp(1000f, 2000f), 0.01f)
    }
}
