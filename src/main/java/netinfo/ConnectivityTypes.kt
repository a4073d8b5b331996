package netinfo

import android.net.NetworkCapabilities

object ConnectivityTypes {
    private val NAMES = linkedMapOf(
        NetworkCapabilities.TRANSPORT_WIFI to "wifi",
        NetworkCapabilities.TRANSPORT_CELLULAR to "mobile",
        NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
        NetworkCapabilities.TRANSPORT_VPN to "vpn",
        NetworkCapabilities.TRANSPORT_BLUETOOTH to "bluetooth"
    )

    /** The names of the transports of [caps], or ["none"] for none or null. */
    @JvmStatic
    fun fromCapabilities(caps: NetworkCapabilities?) =
        NAMES.filterKeys { caps?.hasTransport(it) == true }.values.toList().ifEmpty { listOf("none") }
}
