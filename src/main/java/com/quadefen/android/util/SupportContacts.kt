package com.quadefen.android.util

/**
 * User-facing support contacts. These constants contain no secret.
 */
object SupportContacts {
    /**
     * Compile-time constant, inlined at each use site.
     */
    const val EMAIL = "support@app.example"

    /** Telegram bot username, not a token — no bot token/secret. */
    const val TELEGRAM_BOT_USERNAME = "example_support_bot"
}
