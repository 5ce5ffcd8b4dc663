// Stand-in for the TUN device, which the JVM host can't open: under Robolectric
// VpnService.Builder.establish() gives no descriptor, so this shadow answers the read end of a
// pipe instead. Register it with @Config(shadows = [ShadowVpnServiceBuilder::class]).
package com.quadefen.android.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {

    @RealObject
    private lateinit var builder: VpnService.Builder

    // The String overloads call Android's InetAddress.parseNumericAddress, which the JVM lacks.
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun establish(): ParcelFileDescriptor {
        lastEstablished = builder
        return ParcelFileDescriptor.createPipe().also { it[1].close() }[0]
    }

    companion object {
        /** The builder of the last tunnel, whose routes() a test can read. */
        var lastEstablished: VpnService.Builder? = null
    }
}
