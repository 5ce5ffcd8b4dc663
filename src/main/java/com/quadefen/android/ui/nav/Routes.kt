/*
 * Defines the string route identifiers used for navigation. A nested page is written as a
 * slash-separated path under its parent's segment, as with settings/logs/viewer below
 * settings/logs.
 */
package com.quadefen.android.ui.nav

/**
 * Nav destination identifiers.
 */
object Routes {
    const val CONNECTION = "connection"
    const val SERVERS = "servers"
    const val PROTECTION = "protection"
    const val SETTINGS_ROOT = "settings"

    // Full-screen routes (no bottom nav)
    const val QR_SCANNER = "scanner"
    const val VPN_SETTINGS = "settings/vpn"
    const val PER_APP_PROXY = "settings/per_app_proxy"
    const val EXCLUDED_ROUTES = "settings/excluded_routes"
    const val ROUTING = "settings/routing"
    const val ROUTING_PROFILE = "settings/routing_profile"
    const val SUBSCRIPTIONS = "settings/subscriptions"
    const val LANGUAGE = "settings/language"
    const val LOGS = "settings/logs"
    const val LOG_VIEWER = "settings/logs/viewer"
    const val REPORT_PROBLEM = "settings/report_problem"
    const val ABOUT = "settings/about"
    const val RESET = "settings/reset"
    const val FAQ = "settings/faq"
    const val THIRD_PARTY_LIBRARIES = "settings/third_party_libraries"
    const val STATISTICS = "settings/statistics"
    const val MUX = "settings/mux"
    const val FRAGMENTATION = "settings/fragmentation"
    const val NOISES = "settings/noises"
    /**
     * Unlike its neighbours in this group, this route has no settings/ prefix.
     */
    const val ACCOUNT = "account"
    const val INBOUNDS = "settings/inbounds"
    const val PING = "settings/ping"
    const val UI_DISPLAY = "settings/ui_display"
    const val URL_SCHEMES = "settings/url_schemes"
    /**
     * This route sits under protection rather than settings, matching ProtectionDestination, which
     * is the screen that navigates to it.
     */
    const val DIRECT_BYPASS = "protection/direct_bypass"

    // Onboarding (not in bottom bar)
    const val ONBOARDING = "onboarding"

    // Add sub-pages
    const val ADD_MANUAL = "add_manual"

    /**
     * Holds only the four tab roots. A sub-route such as settings/vpn is not a member, so an exact
     * membership check treats it as off the tab set.
     */
    val BOTTOM_NAV_ROUTES: Set<String> = setOf(
        CONNECTION,
        SERVERS,
        PROTECTION,
        SETTINGS_ROOT,
    )
}
