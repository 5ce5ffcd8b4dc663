/*
 * Lists the three theme choices: SYSTEM, LIGHT and DARK.
 */
package com.quadefen.android.data.model

enum class AppTheme { SYSTEM, LIGHT, DARK }
