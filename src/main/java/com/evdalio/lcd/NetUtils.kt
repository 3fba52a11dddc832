package com.evdalio.lcd

import android.content.Context
import android.util.Log

import java.net.Inet4Address
import java.net.NetworkInterface

/** Small IP-discovery helpers. */
object NetUtils {

    private const val TAG = "NetUtils"

    /**
     * All non-loopback IPv4 addresses of interfaces that are up, paired with
     * the interface display name, ordered Ethernet before Wi-Fi before
     * everything else.
     */
    fun ipv4Addresses(context: Context): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            for (ni in interfaces) {
                if (!ni.isUp || ni.isLoopback) continue
                val addrs = ni.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        val host = addr.hostAddress ?: continue
                        out += ni.displayName to host
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "could not enumerate interfaces: ${e.message}")
        }
        return out.sortedBy { (name, _) -> rank(name) }
    }

    /** Best single guess at "the" LAN address, used in the idle footer. */
    fun primaryIpv4(context: Context): String? = ipv4Addresses(context).firstOrNull()?.second

    private fun rank(ifaceName: String): Int {
        val n = ifaceName.lowercase()
        return when {
            n.startsWith("eth") || n.startsWith("en") -> 0 // Ethernet first
            n.startsWith("wlan") -> 1                      // then Wi-Fi
            else -> 2                                      // everything else
        }
    }
}
