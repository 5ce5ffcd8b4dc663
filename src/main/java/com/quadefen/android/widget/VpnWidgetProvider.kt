/*
 * Drives a home-screen widget that shows the VPN connection status and toggles the tunnel.
 * onUpdate reads the shared status from VpnConnectionState once and builds the layout for every
 * widget id. The power icon sends an ACTION_TOGGLE broadcast back to this provider, and tapping
 * the title opens MainActivity. onReceive handles that broadcast on a background coroutine: it
 * disconnects a live session, or otherwise resolves a server and starts the tunnel service in the
 * foreground. updateAll re-renders every placed widget from outside the broadcast path.
 */
package com.quadefen.android.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.quadefen.android.R
import com.quadefen.android.data.repository.ServerRepository
import com.quadefen.android.ui.MainActivity
import com.quadefen.android.vpn.ConnectionStatus
import com.quadefen.android.vpn.TunnelVpnService
import com.quadefen.android.vpn.VpnConnectionState
import com.quadefen.android.vpn.isLiveSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VpnWidgetProvider : AppWidgetProvider() {

	override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
		val status = VpnConnectionState.status.value
		for (id in appWidgetIds) {
			val views = RemoteViews(context.packageName, R.layout.widget_vpn)
			// Any status not listed here, including transitional ones, is shown as disconnected.
			val statusLabel = when (status) {
				ConnectionStatus.CONNECTED -> R.string.connection_connected
				ConnectionStatus.RECONNECTING -> R.string.main_reconnecting
				ConnectionStatus.SERVER_UNREACHABLE -> R.string.connection_server_unreachable
				else -> R.string.connection_disconnected
			}
			views.setTextViewText(R.id.widget_status, context.getString(statusLabel))

			val toggleIntent = Intent(context, VpnWidgetProvider::class.java)
				.setAction(ACTION_TOGGLE)
			// The request code and action are fixed, so every widget shares one PendingIntent.
			// FLAG_UPDATE_CURRENT reuses it instead of creating duplicates.
			val togglePending = PendingIntent.getBroadcast(
				context,
				0,
				toggleIntent,
				PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
			)
			views.setOnClickPendingIntent(R.id.widget_power_icon, togglePending)

			val openAppIntent = Intent(context, MainActivity::class.java)
			val openAppPending = PendingIntent.getActivity(
				context,
				0,
				openAppIntent,
				PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
			)
			views.setOnClickPendingIntent(R.id.widget_title, openAppPending)

			appWidgetManager.updateAppWidget(id, views)
		}
	}

	override fun onReceive(context: Context, intent: Intent) {
		// Calling super first lets AppWidgetProvider still route the standard widget broadcasts to
		// onUpdate and its other callbacks.
		super.onReceive(context, intent)
		if (intent.action != ACTION_TOGGLE) return

		// goAsync keeps the broadcast alive past onReceive's return. The finally block calls
		// finish even if starting a service throws.
		val pendingResult = goAsync()
		CoroutineScope(Dispatchers.Default).launch {
			try {
				if (VpnConnectionState.status.value.isLiveSession()) {
					context.startService(TunnelVpnService.disconnectIntent(context))
				} else {
					val repo = ServerRepository(context.applicationContext)
					val targetId = repo.resolveConnectTargetId()
					// With no resolvable server, the tap does nothing and no service is started.
					if (targetId != null) {
						ContextCompat.startForegroundService(
							context,
							TunnelVpnService.connectIntent(context, targetId),
						)
					}
				}
			} finally {
				pendingResult.finish()
			}
		}
	}

	companion object {
		const val ACTION_TOGGLE = "com.quadefen.android.widget.action.TOGGLE"

		fun updateAll(context: Context) {
			val manager = AppWidgetManager.getInstance(context)
			val ids = manager.getAppWidgetIds(ComponentName(context, VpnWidgetProvider::class.java))
			if (ids.isEmpty()) return
			// A throwaway instance is created only to reuse onUpdate's rendering. Returning early
			// above avoids this when no widgets are placed.
			VpnWidgetProvider().onUpdate(context, manager, ids)
		}
	}
}
