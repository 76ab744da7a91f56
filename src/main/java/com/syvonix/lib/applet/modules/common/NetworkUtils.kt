package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager

/**
 * The state of the active network.
 */
object NetworkUtils {

    @Suppress("DEPRECATION")
    private fun activeNetwork(context: Context): NetworkInfo? {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo
    }

    /**
     * True when there is an active, connected network.
     */
    @Suppress("DEPRECATION")
    fun isNetworkConnected(context: Context): Boolean {
        return activeNetwork(context)?.isConnected == true
    }

    /**
     * True when the active, connected network is Wi-Fi.
     */
    @Suppress("DEPRECATION")
    fun isWifiConnected(context: Context): Boolean {
        val info = activeNetwork(context) ?: return false
        return info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
    }

    /**
     * "none", "wifi", "ethernet", "2g", "3g", "4g", "5g", or "unknown" for any other network.
     */
    @Suppress("DEPRECATION")
    fun getNetworkType(context: Context): String {
        val info = activeNetwork(context)
        if (info == null || !info.isConnected) {
            return "none"
        }
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI -> "wifi"
            ConnectivityManager.TYPE_ETHERNET -> "ethernet"
            ConnectivityManager.TYPE_MOBILE -> mobileType(info.subtype)
            else -> "unknown"
        }
    }

    private fun mobileType(subtype: Int): String {
        return when (subtype) {
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> "2g"
            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3g"
            TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> "4g"
            TelephonyManager.NETWORK_TYPE_NR -> "5g"
            else -> "unknown"
        }
    }
}
