package com.quadefen.android.data.network

import com.quadefen.android.BuildConfig
import com.quadefen.android.data.model.AppSettings

/**
 * Builds the [SubscriptionFetcher.Options] for a given subscription URL, applying the HWID gate.
 *
 * The HWID is passed on ONLY for:
 *  - the server's OWN personal subscription, or
 *  - any source when the [AppSettings.sendHwid] opt-in is on.
 *
 * Everything else gets a null hwid.
 */
fun subscriptionOptionsFor(
    url: String,
    settings: AppSettings,
    hwid: String?,
): SubscriptionFetcher.Options = SubscriptionFetcher.Options(
    timeoutSec = settings.subscriptionTimeoutSec,
    // HWID only for the server's own personal subscription, or when the user explicitly opted in.
    hwid = if (settings.sendHwid || isOwnPersonalSubscriptionUrl(url)) hwid else null,
    sendHwidInCookie = settings.sendHwidInCookie,
    allowInsecure = settings.subscriptionAllowInsecure,
)

/**
 * Whether [url] is the server's own PERSONAL subscription, which legitimately carries the HWID.
 * Deliberately excludes the `/subscription/public` feed.
 */
fun isOwnPersonalSubscriptionUrl(url: String): Boolean =
    url.startsWith("${BuildConfig.ACCOUNT_BASE_URL}/subscription/") &&
        url != BuildConfig.DEFAULT_SUBSCRIPTION_URL
