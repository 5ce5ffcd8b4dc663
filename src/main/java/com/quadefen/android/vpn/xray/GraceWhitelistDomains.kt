/*
 * Groups host names into named lists and joins them through ALL.
 */
package com.quadefen.android.vpn.xray

object GraceWhitelistDomains {
    val TELEGRAM = listOf(
        "t.me",
        "telegram.org",
        "telegram.me",
        "web.telegram.org",
    )

    val SERVICE_SITE = listOf(
        "service.example",
        "service-mirror.example",
    )

    val PAYMENT = emptyList<String>()

    /**
     * Concatenates anew on each read; the empty PAYMENT list contributes nothing.
     */
    val ALL: List<String>
        get() = TELEGRAM + SERVICE_SITE + PAYMENT
}
