/*
 * Hosts QrScannerScreen as a navigation destination. The text of a scanned link goes to
 * ServersViewModel.importConfig, and both the import path and the back action pop the scanner off
 * the stack.
 */
package com.quadefen.android.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quadefen.android.ui.scanner.QrScannerScreen
import com.quadefen.android.ui.servers.ServersViewModel

class QrScannerDestination(
    private val serversViewModel: ServersViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val onImport =
            remember<(String) -> Unit>(serversViewModel, navController) {
                { text: String ->
                    serversViewModel.importConfig(text) {
                        // The import result is ignored; the scanner closes either way.
                    }
                    // This runs straight after importConfig is called rather than inside its
                    // callback, so the pop does not wait on that callback.
                    navController.popBackStack()
                }
            }
        val onBack = remember<() -> Unit>(navController) { { navController.popBackStack() } }
        QrScannerScreen(onImportLink = onImport, onBack = onBack)
    }
}
