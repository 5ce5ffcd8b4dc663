/*
 * Holds one question and its answer as a plain value pair.
 */
package com.quadefen.android.ui.settings.screens

data class FaqItem(val question: String, val answer: String)
