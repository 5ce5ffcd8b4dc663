/*
 * Holds a fixed list of ad and tracker domain rules for the ad-blocking route.
 */
package com.quadefen.android.vpn.xray

/**
 * Well-known ad and tracker domains, routed to the block outbound when ad blocking is on.
 */
object AdBlockDomains {

    /**
     * Each entry carries Xray's "domain:" prefix, which matches the named domain and every
     * subdomain of it, so one parent entry covers all of its ad hosts. An entry written without a
     * prefix would be read as a different rule type.
     */
    val DOMAINS = listOf(
        "domain:doubleclick.net",
        "domain:googlesyndication.com",
        "domain:googleadservices.com",
        "domain:google-analytics.com",
        "domain:googletagmanager.com",
        "domain:googletagservices.com",
        "domain:adservice.google.com",
        "domain:app-measurement.com",
        "domain:admob.com",
        "domain:adnxs.com",
        "domain:adcolony.com",
        "domain:applovin.com",
        "domain:unityads.unity3d.com",
        "domain:appsflyer.com",
        "domain:adjust.com",
        "domain:branch.io",
        "domain:criteo.com",
        "domain:taboola.com",
        "domain:outbrain.com",
        "domain:scorecardresearch.com",
        "domain:moatads.com",
        "domain:amazon-adsystem.com",
        "domain:ads-twitter.com",
        "domain:ads.yahoo.com",
        "domain:an.yandex.ru",
        "domain:mc.yandex.ru",
        "domain:adfox.ru",
        "domain:ad.mail.ru",
        "domain:top-fwz1.mail.ru",
    )
}
