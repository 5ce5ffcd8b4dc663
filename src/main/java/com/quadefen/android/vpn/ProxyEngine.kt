/*
 * Defines what a proxy engine must offer: a suspending start for one server with an optional TUN
 * descriptor, a suspending stop, running state and traffic statistics.
 */
package com.quadefen.android.vpn

import android.os.ParcelFileDescriptor
import com.quadefen.android.data.model.AppSettings
import com.quadefen.android.data.model.ServerConfig
import java.io.IOException

interface ProxyEngine {
    fun isRunning(): Boolean
    @Throws(IOException::class)
    suspend fun start(tunFd: ParcelFileDescriptor?, server: ServerConfig, settings: AppSettings, graceMode: Boolean = false)
    suspend fun stop()
    fun trafficStats(): TrafficStats
}
