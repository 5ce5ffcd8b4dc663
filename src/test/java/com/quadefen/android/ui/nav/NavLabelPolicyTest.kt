/*
 * Checks that the nav label font scale is capped at 1.0: 1.3 becomes 1.0, while 0.85 is kept.
 */
package com.quadefen.android.ui.nav

import org.junit.Assert.assertEquals
import org.junit.Test

class NavLabelPolicyTest {
    @Test
    fun fontScaleCappedAtOne() {
        assertEquals(1.0f, NavLabelPolicy.cappedFontScale(1.3f))
        assertEquals(0.85f, NavLabelPolicy.cappedFontScale(0.85f))
    }
}
