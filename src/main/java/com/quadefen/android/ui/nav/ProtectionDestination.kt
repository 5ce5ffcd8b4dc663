/*
 * Shows ProtectionScreen as a navigation destination and turns its three sub-page links into
 * navigate calls. The split-tunneling link goes to the PER_APP_PROXY route, and the others go to
 * ROUTING and DIRECT_BYPASS. Debug callbacks from the constructor are forwarded, and an empty
 * lambda stands in for each one that is null. The scope and back-stack entry are not read.
 */
package com.quadefen.android.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quadefen.android.ui.protection.ProtectionScreen
import com.quadefen.android.ui.settings.SettingsViewModel

/**
 * The debug callbacks are nullable; a null one leaves ProtectionScreen its default no-op.
 */
class ProtectionDestination(
    private val settingsViewModel: SettingsViewModel,
    private val navController: NavHostController,
    private val onDebugCrashEngine: (() -> Unit)?,
    private val onDebugTriggerAdGate: (() -> Unit)?,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Each navigate lambda is remembered per navController, so the screen receives stable
        // instances across recompositions.
        val onPerAppProxy = remember(navController) { { navController.navigate(Routes.PER_APP_PROXY) } }
        val onRouting = remember(navController) { { navController.navigate(Routes.ROUTING) } }
        val onDirectBypass = remember(navController) { { navController.navigate(Routes.DIRECT_BYPASS) } }
        ProtectionScreen(
            viewModel = settingsViewModel,
            onOpenSplitTunneling = onPerAppProxy,
            onOpenRouting = onRouting,
            onOpenDirectBypass = onDirectBypass,
            onDebugCrashEngine = onDebugCrashEngine ?: {},
            onDebugTriggerAdGate = onDebugTriggerAdGate ?: {},
        )
    }
}
