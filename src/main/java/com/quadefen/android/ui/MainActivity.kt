package com.quadefen.android.ui

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.quadefen.android.BuildConfig
import com.quadefen.android.VaylorApp
import com.quadefen.android.data.model.AppSettings
import com.quadefen.android.data.model.FontSize
import com.quadefen.android.ui.nav.AppNavGraph
import com.quadefen.android.ui.servers.ServersViewModel
import com.quadefen.android.ui.theme.VaylorTheme
import com.quadefen.android.util.AppLocale
import com.quadefen.android.util.LocalePrefs
import com.quadefen.android.vpn.TunnelVpnService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The launcher activity. It applies the saved language, theme and font size, hands the
 * navigation graph its tunnel callbacks and takes the links it is opened with: an activation
 * link (`quadefen://activate/KEY`, `https://ACCOUNT_HOST/activate/KEY`) or a config or
 * subscription link behind one of the announced schemes (`quadefen://vless://…`,
 * `happ://https://…`).
 */
class MainActivity : ComponentActivity() {

    private val app get() = application as VaylorApp

    /** A config or subscription link waiting to be imported once the graph holds its view model. */
    private val pendingLink = mutableStateOf<String?>(null)
    private val pendingActivationKey = mutableStateOf<String?>(null)

    /** The server to connect to once the user grants the VPN permission. */
    private var serverAwaitingPermission: String? = null
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) serverAwaitingPermission?.let(::startTunnel)
    }

    override fun attachBaseContext(base: Context) {
        // Same as VaylorApp; LanguageScreen recreates this activity to switch language.
        super.attachBaseContext(AppLocale.wrap(base, LocalePrefs.get(base)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        takeLink(intent)
        wakeForAdGate(intent)
        if (savedInstanceState == null) {
            lifecycleScope.launch {
                if (app.settingsRepository.settingsFlow.first().connectOnOpen) {
                    app.serverRepository.resolveConnectTargetId()?.let(::connect)
                }
            }
        }
        setContent {
            val settings by app.settingsRepository.settingsFlow.collectAsState(AppSettings())
            val density = LocalDensity.current
            val fontScale = when (settings.fontSize) {
                FontSize.SMALL -> 0.85f
                FontSize.NORMAL -> 1f
                FontSize.LARGE -> 1.15f
            }
            VaylorTheme(theme = settings.theme) {
                CompositionLocalProvider(LocalDensity provides Density(density.density, density.fontScale * fontScale)) {
                    AppNavGraph(
                        onConnect = ::connect,
                        onDisconnect = { startService(TunnelVpnService.disconnectIntent(this)) },
                        onSwitchToServer = { startService(TunnelVpnService.switchToServerIntent(this, it)) },
                        onDebugCrashEngine = { startService(TunnelVpnService.debugCrashEngineIntent(this)) },
                        onDebugTriggerAdGate = { startService(TunnelVpnService.debugTriggerAdGateIntent(this)) },
                        pendingActivationKey = pendingActivationKey.value,
                        onActivationConsumed = { pendingActivationKey.value = null },
                    )
                }
            }
            // Runs after AppNavGraph has created the activity's ServersViewModel, so the provider
            // hands back that same instance.
            LaunchedEffect(pendingLink.value) {
                val link = pendingLink.value ?: return@LaunchedEffect
                val serversViewModel = ViewModelProvider(this@MainActivity)[ServersViewModel::class.java]
                if (link.startsWith("http")) serversViewModel.importSubscriptionUrl(link) {} else serversViewModel.importConfig(link) {}
                pendingLink.value = null
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeLink(intent)
        wakeForAdGate(intent)
    }

    /** The ad gate's notification opens this activity; the gate must show on a locked, dark screen. */
    private fun wakeForAdGate(intent: Intent?) {
        if (intent?.getBooleanExtra(TunnelVpnService.EXTRA_AD_GATE_WAKE, false) != true) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) return
        setShowWhenLocked(true)
        setTurnScreenOn(true)
    }

    private fun takeLink(intent: Intent?) {
        val data = intent?.dataString ?: return
        val activation = ACTIVATION_LINK.find(data)
        if (activation != null) pendingActivationKey.value = activation.groupValues[1]
        else pendingLink.value = data.substringAfter("://")
    }

    private fun connect(serverId: String) {
        val permissionRequest = VpnService.prepare(this)
        if (permissionRequest == null) {
            startTunnel(serverId)
        } else {
            serverAwaitingPermission = serverId
            vpnPermission.launch(permissionRequest)
        }
    }

    private fun startTunnel(serverId: String) {
        ContextCompat.startForegroundService(this, TunnelVpnService.connectIntent(this, serverId))
    }

    private companion object {
        val ACTIVATION_LINK = Regex("^(?:quadefen://|${Regex.escape(BuildConfig.ACCOUNT_BASE_URL)}/)activate/([^/?#]+)")
    }
}
