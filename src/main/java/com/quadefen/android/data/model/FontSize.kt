/*
 * Three font size choices, with ordinals in the order SMALL, NORMAL, LARGE.
 */
package com.quadefen.android.data.model

enum class FontSize { SMALL, NORMAL, LARGE }
