/*
 * Keeps a size-capped, in-memory list of timestamped messages, exposed as a StateFlow, and mirrors
 * it to a text file in app storage. init must run first to bind the file and restore earlier
 * entries; until then log and clear change memory only, because persist returns without a file.
 * Each change rewrites the whole file as lines of epoch millis, a tab and the message, which init
 * parses back.
 */
package com.quadefen.android.vpn

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object AppLogger {
    private const val MAX_ENTRIES = 200
    private const val LOG_FILE_NAME = "app_log.txt"
    private var logFile: File? = null

    private val formatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    // Matches the subscription-key path segment of a config URL so it can never reach
    // the log. AppLogger is the single choke point for log content, so redacting here
    // covers every caller. Applied to the message only, never the timestamp.
    private val subscriptionKeyPattern = Regex("/subscription/[^/\\s]+")

    private val _entries = MutableStateFlow<List<LogEntry>>(emptyList())
    val entries: StateFlow<List<LogEntry>> = _entries

    fun init(context: Context) {
        logFile = File(context.applicationContext.filesDir, LOG_FILE_NAME)
        // Skips the restore when entries already exist, so a second init does not overwrite
        // messages already logged in memory.
        if (_entries.value.isNotEmpty()) return
        // Load from disk
        val lines = runCatching { logFile!!.readLines() }.getOrDefault(emptyList())
        val restored = lines.mapNotNull { line -> parsePersistedLine(line) }
        if (restored.isNotEmpty()) {
            _entries.value = restored.takeLast(MAX_ENTRIES)
        }
    }

    fun log(message: String) {
        val sanitizedMessage = message.replace(subscriptionKeyPattern, "/subscription/<redacted>")
        val entry = LogEntry(System.currentTimeMillis(), sanitizedMessage)
        _entries.value = (_entries.value + entry).takeLast(MAX_ENTRIES)
        persist()
    }

    fun clear() {
        _entries.value = emptyList()
        persist()
    }

    fun formatEntry(entry: LogEntry): String {
        return "${formatter.format(entry.timestamp)}  ${entry.message}"
    }

    fun exportText(): String {
        // Built on each call so the export shows the date, which the shared formatter used by
        // formatEntry leaves out.
        val fullFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return _entries.value.joinToString("\n") { e ->
            "${fullFormatter.format(e.timestamp)}  ${e.message}"
        }
    }

    private fun persist() {
        val file = logFile ?: return
        runCatching {
            file.writeText(
                _entries.value.joinToString("\n") { "${it.timestamp}\t${it.message}" }
            )
        }
    }

    private fun parsePersistedLine(line: String): LogEntry? {
        // Splits at the first tab only, so tabs inside a message survive. A message with a newline
        // is saved as several lines, and any continuation line without a leading number and tab is
        // dropped here.
        val idx = line.indexOf('\t')
        if (idx < 0) {
            return null
        }
        val tsStr = line.substring(0, idx)
        val ts = tsStr.toLongOrNull()
        if (ts != null) {
            val msg = line.substring(idx + 1)
            return LogEntry(ts, msg)
        }
        return null
    }
}
