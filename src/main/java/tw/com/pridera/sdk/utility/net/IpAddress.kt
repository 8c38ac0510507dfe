package tw.com.pridera.sdk.utility.net

import android.content.Context
import java.net.Inet4Address
import java.net.NetworkInterface

object IpAddress {

    /**
     * This device's IPv4 address on its first active network interface other than loopback, as
     * dotted text; an empty string when it has none.
     */
    fun getLocalAddress(context: Context): String {
        for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
            if (!networkInterface.isUp || networkInterface.isLoopback) continue
            // Only IPv4 addresses are taken, and the first one found ends the search. The system
            // decides the order of interfaces and addresses.
            for (address in networkInterface.inetAddresses) {
                if (address is Inet4Address) return address.hostAddress ?: ""
            }
        }
        return ""
    }
}
