/*
 * Checks that ContrastPolicy.contrastRatio runs from 1 for equal colours to 21 for black on white
 * in either order, and that meetsMinimum accepts a lower ratio when text is large or disabled.
 */
package com.quadefen.android.ui.theme

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ContrastPolicyTest {
    @Test
    fun contrastMinimums() {
        assertEquals(21.0, ContrastPolicy.contrastRatio(Color.Black, Color.White), 1e-6)
        assertEquals(21.0, ContrastPolicy.contrastRatio(Color.White, Color.Black), 1e-6)
        // Any colour against itself gives the bottom of the scale.
        assertEquals(1.0, ContrastPolicy.contrastRatio(Color.Red, Color.Red), 1e-6)
        // #767676 on white is about 4.54:1 and #949494 about 3.03:1.
        assertTrue(ContrastPolicy.meetsMinimum(Color(0xFF767676), Color.White, isLargeOrDisabled = false))
        assertFalse(ContrastPolicy.meetsMinimum(Color(0xFF949494), Color.White, isLargeOrDisabled = false))
        assertTrue(ContrastPolicy.meetsMinimum(Color(0xFF949494), Color.White, isLargeOrDisabled = true))
        // #AAAAAA on white is about 2.32:1, below even the relaxed bar that #949494 passes.
        assertFalse(ContrastPolicy.meetsMinimum(Color(0xFFAAAAAA), Color.White, isLargeOrDisabled = true))
    }
}
