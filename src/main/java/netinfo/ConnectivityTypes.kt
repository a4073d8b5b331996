/*
 * Turns network capabilities into transport names in a fixed order, wifi first. No matching
 * transport, or null capabilities, gives listOf("none").
 */
package netinfo

import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.*

object ConnectivityTypes {
    // filterKeys keeps this insertion order, so wifi plus vpn gives [wifi, vpn].
    private val NAMES = linkedMapOf(
        TRANSPORT_WIFI to "wifi",
        TRANSPORT_CELLULAR to "mobile",
        TRANSPORT_ETHERNET to "ethernet",
        TRANSPORT_VPN to "vpn",
        TRANSPORT_BLUETOOTH to "bluetooth"
    )

    @JvmStatic
    fun fromCapabilities(caps: NetworkCapabilities?) =
        NAMES.filterKeys { caps?.hasTransport(it) == true }.values.toList().ifEmpty { listOf("none") }
}
