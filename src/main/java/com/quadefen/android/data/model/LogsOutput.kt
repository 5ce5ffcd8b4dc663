/*
 * Three log output targets: FILE, SYSTEM_LOG or NONE.
 */
package com.quadefen.android.data.model

enum class LogsOutput { FILE, SYSTEM_LOG, NONE }
