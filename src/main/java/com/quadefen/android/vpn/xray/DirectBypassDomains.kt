package com.quadefen.android.vpn.xray

/**
 * Domains meant to be routed directly, bypassing the tunnel.
 */
object DirectBypassDomains {

    // Banks and financial services.
    val BANKS = listOf(
        "domain:sberbank.ru",
        "domain:sber.ru",
        "domain:tinkoff.ru",
        "domain:tbank.ru",
        "domain:vtb.ru",
        "domain:alfabank.ru",
        "domain:alfabank.com",
        "domain:gazprombank.ru",
        "domain:raiffeisen.ru",
        "domain:rosbank.ru",
        "domain:open.ru",
        "domain:sovcombank.ru",
        "domain:mtsbank.ru",
        "domain:pochtabank.ru",
        "domain:psbank.ru",
        "domain:homecredit.ru",
        "domain:rshb.ru",
    )

    // Government services.
    val GOSUSLUGI = listOf(
        "domain:gosuslugi.ru",
        "domain:esia.gosuslugi.ru",
        "domain:gosuslugi.com",
    )

    // Yandex.
    val YANDEX = listOf(
        "domain:yandex.ru",
        "domain:ya.ru",
        "domain:yandex.com",
        "domain:yandex.net",
    )
}
