package com.quadefen.android.vpn

import android.content.ComponentName
import android.content.Context
import android.service.quicksettings.TileService
import com.quadefen.android.tile.VpnQsTileService
import com.quadefen.android.widget.VpnWidgetProvider

/**
 * Tells system-surface UIs (home-screen widget + quick settings tile) to re-render.
 *
 * Each call is independently guarded so a failure in one UI can't prevent the other from
 * updating.
 */
object SystemUiUpdater {
    fun notify(context: Context) {
        // Failures are swallowed without logging, so a broken widget update passes silently.
        runCatching { VpnWidgetProvider.updateAll(context) }
        runCatching {
            // This asks the system to bind the tile so it can refresh. Any exception it throws is
            // dropped here.
            TileService.requestListeningState(
                context,
                ComponentName(context, VpnQsTileService::class.java),
            )
        }
    }
}
