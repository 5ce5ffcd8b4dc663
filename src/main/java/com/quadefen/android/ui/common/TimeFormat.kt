/*
 * Pairs a day count with the matching Russian noun form.
 */
package com.quadefen.android.ui.common

/** Russian plural for "day(s)". */
fun formatDays(days: Long): String {
    val mod100 = days % 100
    val mod10 = days % 10
    val word = when {
        // Endings 11–14 come first, so 112 gives "дней", not "дня".
        mod100 in 11..14 -> "дней"
        mod10 == 1L -> "день"
        mod10 in 2..4 -> "дня"
        else -> "дней"
    }
    return "$days $word"
}
