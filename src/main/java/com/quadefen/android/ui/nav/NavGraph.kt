/*
 * Builds the app's root navigation UI. It obtains the shared view models from the application's
 * repositories, applies a pending activation key once, and hosts every screen route in a NavHost
 * inside a Scaffold. The same view model instances are handed to several destinations, so state
 * such as settings or servers is shared between screens. The current back stack entry decides
 * whether the bottom bar is shown, and a global ad gate flag draws an overlay above everything
 * else.
 */
package com.quadefen.android.ui.nav

import android.provider.Settings
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.quadefen.android.VaylorApp
import com.quadefen.android.ui.account.AccountViewModel
import com.quadefen.android.ui.connection.AdGateOverlay
import com.quadefen.android.ui.connection.ConnectionViewModel
import com.quadefen.android.ui.servers.ServersViewModel
import com.quadefen.android.ui.settings.SettingsViewModel
import com.quadefen.android.ui.theme.VaylorColors
import com.quadefen.android.vpn.VpnConnectionState
import kotlinx.coroutines.flow.first

/**
 * Connect and disconnect actions are not handled here; they are passed through to the destinations
 * that need them, and the nav controller can be injected instead of the remembered default.
 */
@Composable
fun AppNavGraph(
    onConnect: (configLink: String) -> Unit,
    onDisconnect: () -> Unit,
    // Passed to the connection screen for switching to another server.
    onSwitchToServer: (configLink: String) -> Unit = {},
    // Debug action passed to the protection screen.
    onDebugCrashEngine: () -> Unit = {},
    // Debug action passed to the protection screen.
    onDebugTriggerAdGate: () -> Unit = {},
    // Activation key to apply once; see the LaunchedEffect below.
    pendingActivationKey: String? = null,
    // Called after the pending activation key has been applied.
    onActivationConsumed: () -> Unit = {},
    navController: NavHostController = rememberNavController(),
) {
    // The cast throws if the application object is not a VaylorApp, and all repositories below
    // come from that single object.
    val app = LocalContext.current.applicationContext as VaylorApp

    // ANDROID_ID handed to the view models; null if it can't be read.
    val deviceId = remember {
        // The remember around this block keeps the value across recompositions. runCatching turns
        // any exception thrown by the lookup into null, which is then passed as is to three view
        // model factories.
        runCatching {
            Settings.Secure.getString(
                app.contentResolver,
                Settings.Secure.ANDROID_ID,
            )
        }.getOrNull()
    }

    // A factory is only used when the owner has no view model of this class yet, so the arguments
    // from the first creation stay in effect.
    val connectionViewModel: ConnectionViewModel = viewModel(
        factory = ConnectionViewModel.Factory(
            app.serverRepository,
            app.accountRepository,
            app.usageRepository,
            deviceId,
        ),
    )
    // This instance is shared by the account, servers, QR scanner and subscriptions destinations,
    // so an import done in one is seen by the others.
    val serversViewModel: ServersViewModel = viewModel(
        factory = ServersViewModel.Factory(
            app.serverRepository,
            app.settingsRepository,
            app.accountRepository,
            deviceId,
        ),
    )
    val settingsViewModel: SettingsViewModel = viewModel(
        factory = SettingsViewModel.Factory(app.settingsRepository),
    )
    val accountViewModel: AccountViewModel = viewModel(
        factory = AccountViewModel.Factory(app.accountRepository, deviceId),
    )

    // Apply a pending activation key: store it, import the subscription, then
    // show the account screen on top of the connection screen.
    LaunchedEffect(pendingActivationKey) {
        // A null key does nothing, and the effect only restarts when the key value changes, so
        // passing the same key again does not re-apply it.
        pendingActivationKey?.let { key ->
            accountViewModel.setKey(key)
            // The subscription import gets the same key that was just stored on the account view
            // model.
            serversViewModel.importPersonalSubscription(key)
            // On a cold start the NavHost sets its graph only when the scaffold lays it out.
            navController.currentBackStackEntryFlow.first()
            // Replace onboarding with the connection screen.
            navController.navigate("connection") {
                // Removing onboarding from the back stack means back from the connection screen
                // does not return to onboarding.
                popUpTo("onboarding") { inclusive = true }
                // Keeps a second connection entry from being stacked when connection is already on
                // top.
                launchSingleTop = true
            }
            // Open Account screen where user sees the result
            navController.navigate("account") { launchSingleTop = true }
            // Called only after both navigations. If the caller then clears the key to null, the
            // effect restarts with null and does nothing.
            onActivationConsumed()
        }
    }

    // This state changes on every back stack change, which recomposes the bottom bar check below.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route
    // The bar shows only for routes listed in BOTTOM_NAV_ROUTES. Before the graph has an entry,
    // the route is null and the bar stays hidden.
    val showBottomBar = currentRoute != null && currentRoute in Routes.BOTTOM_NAV_ROUTES

    // True while the ad gate overlay should be shown.
    val adGateActive by VpnConnectionState.adGateActive.collectAsState()

    // The Box lets the ad overlay sit above the whole scaffold.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The Scaffold supplies innerPadding to the NavHost, so screen content is not drawn under
        // the bottom bar.
        Scaffold(
            bottomBar = {
                if (showBottomBar) {
                    // Gets the current route so the bottom nav can tell which item is selected.
                    VaylorBottomNav(currentRoute = currentRoute, navController = navController)
                }
            },
        containerColor = VaylorColors.background,
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = "onboarding",
            modifier = Modifier.padding(innerPadding),
        ) {
            // Each destination is drawn by its route class, which gives its screen the callbacks.
            composable(Routes.ONBOARDING) { OnboardingRoute(navController)(this, it) }
            // The route object itself is passed as the content lambda, unlike destinations that
            // wrap their call in a block.
            composable(
                Routes.CONNECTION,
                content = ConnectionRoute(connectionViewModel, onDisconnect, onConnect, navController, onSwitchToServer),
            )
            // Using with calls the route's invoke with the destination's content scope as
            // receiver, which is the same as the (this, it) form used elsewhere.
            composable(Routes.ACCOUNT) { with(AccountRoute(accountViewModel, navController, serversViewModel)) { invoke(it) } }
            composable(Routes.SERVERS) { ServersDestination(serversViewModel, navController, onConnect)(this, it) }
            composable(Routes.PROTECTION) {
                ProtectionDestination(settingsViewModel, navController, onDebugCrashEngine, onDebugTriggerAdGate)(this, it)
            }
            composable(Routes.QR_SCANNER) { QrScannerDestination(serversViewModel, navController)(this, it) }
            composable(Routes.SETTINGS_ROOT) { SettingsRootDestination(navController)(this, it) }
            composable(Routes.LANGUAGE) { LanguageDestination(settingsViewModel, navController)(this, it) }
            composable(Routes.DIRECT_BYPASS) { DirectBypassDestination(settingsViewModel, navController)(this, it) }
            composable(Routes.UI_DISPLAY) { UiDisplayRoute(settingsViewModel, navController)(this, it) }
            composable(Routes.ROUTING) { RoutingRoute(settingsViewModel, navController)(this, it) }
            composable(Routes.ROUTING_PROFILE) { RoutingProfileRoute(settingsViewModel, navController)(this, it) }
            composable(Routes.PER_APP_PROXY) { PerAppProxyRoute(settingsViewModel, navController)(this, it) }
            composable(Routes.FRAGMENTATION) { FragmentationRoute(settingsViewModel, navController)(this, it) }
            composable(Routes.NOISES) { NoisesRoute(settingsViewModel, navController)(this, it) }
            composable(Routes.MUX) { MuxRoute(settingsViewModel, navController)(this, it) }
            composable(Routes.INBOUNDS) { InboundsRoute(settingsViewModel, navController)(this, it) }
            // From here on, several route objects are passed directly as content, with the
            // callbacks bound when each object is built.
            composable(Routes.VPN_SETTINGS, content = VpnSettingsRoute(settingsViewModel, navController))
            composable(Routes.EXCLUDED_ROUTES, content = ExcludedRoutesRoute(settingsViewModel, navController))
            composable(Routes.SUBSCRIPTIONS, content = SubscriptionsRoute(settingsViewModel, serversViewModel, navController))
            composable(Routes.PING, content = PingSettingsRoute(settingsViewModel, navController))
            composable(Routes.STATISTICS, content = StatisticsRoute(navController))
            composable(Routes.LOGS, content = LogsRoute(settingsViewModel, navController))
            // Nothing is passed besides navController, so this screen gets no view model.
            composable(Routes.LOG_VIEWER) { with(LogViewerRoute(navController)) { invoke(it) } }
            composable(Routes.RESET) { with(ResetRoute(settingsViewModel, navController)) { invoke(it) } }
            composable(Routes.FAQ) { with(FaqRoute(navController)) { invoke(it) } }
            composable(Routes.REPORT_PROBLEM) { with(ReportProblemRoute(navController)) { invoke(it) } }
            composable(Routes.URL_SCHEMES) { with(UrlSchemesRoute(navController)) { invoke(it) } }
            composable(Routes.ABOUT) { with(AboutRoute(navController)) { invoke(it) } }
            composable(Routes.THIRD_PARTY_LIBRARIES) { with(ThirdPartyLibrariesRoute(navController)) { invoke(it) } }
        }
        }
        // Ad gate overlay, drawn above the scaffold.
        if (adGateActive) {
            // Because it comes after the Scaffold in the Box, the overlay covers the whole
            // scaffold, bottom bar included. It disappears as soon as adGateActive turns false.
            AdGateOverlay()
        }
    }
}
