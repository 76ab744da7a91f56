/*
 * Answers questions about the cellular connection and asks the system for a cellular network with
 * internet access. requestNetwork hands a NetworkRequestCallback to ConnectivityManager and gives
 * up after 5000 ms. On O and later it uses the timeout overload; before that it posts a
 * NetworkTimeoutChecker on a Handler. The callback forwards the first outcome to the caller, with
 * null meaning no network, then unregisters itself. Its result field lets the timeout tell whether
 * an outcome already arrived.
 */
package app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.telephony.TelephonyManager

object NetworkUtil {

    fun requestNetwork(context: Context, networkCallback: (net: Network?) -> Unit) {
        val sdkInt = Build.VERSION.SDK_INT
        val manager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val requestBuilder = NetworkRequest.Builder()
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

        val build = requestBuilder.build()

        val networkRequestCallback = NetworkRequestCallback(networkCallback, manager)
        if (sdkInt >= Build.VERSION_CODES.O) {

            // With this overload the system calls onUnavailable if no network matches within 5000
            // ms.
            manager.requestNetwork(build, networkRequestCallback, 5000)

        } else {

            manager.requestNetwork(
                build,
                networkRequestCallback
            )

            // No timeout overload before O, so the timeout is checked by hand.
            val handler = Handler()
            // The Handler is bound to the calling thread's looper, so the check runs on that
            // thread 5000 ms later.
            handler.postDelayed(
                NetworkTimeoutChecker(
                    networkRequestCallback,
                    context
                ), 5000
            )
        }
    }


    private class NetworkTimeoutChecker(
        private val requestCallback: NetworkRequestCallback,
        private val context: Context
    ) : Runnable {
        override fun run() {

            // The timeout reports unavailable only when no callback has fired yet.
            if (requestCallback.getResult() == null) {
                requestCallback.onUnavailable();
            }

        }
    }

    class NetworkRequestCallback(
        private val networkCallback: (net: Network?) -> Unit,
        private val manager: ConnectivityManager
    ) : ConnectivityManager.NetworkCallback() {

        /**
         * Stays null until the first outcome: false after onAvailable, true after onUnavailable;
         * volatile because the timeout check may read it from another thread.
         */
        @Volatile
        private var result: Boolean? = null

        fun getResult() = result

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // Only the first outcome reaches networkCallback; later ones, such as the timeout
            // after a network was found, are dropped.
            if (result == null) {
                result = false
                networkCallback(network)
                manager.unregisterNetworkCallback(this@NetworkRequestCallback)
            }
        }

        override fun onUnavailable() {
            super.onUnavailable()
            if (result == null) {
                result = true
                networkCallback(null)
                manager.unregisterNetworkCallback(this@NetworkRequestCallback)
            }
        }
    }

    fun hasCellularNetwork(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networks = cm.allNetworks
        for (network in networks) {
            val networkCapabilities = cm.getNetworkCapabilities(network)
            // Networks whose capabilities come back null are skipped; any network with cellular
            // transport is enough, active or not.
            if (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
                return true
            }
        }
        return false
    }

    fun isMobileConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // True only when the active network is available and of the mobile type, so a device whose
        // active network is Wi-Fi gives false.
        return networkInfo != null
                && networkInfo.isAvailable
                && networkInfo.type == ConnectivityManager.TYPE_MOBILE
    }

    fun isMobileDataEnabled(context: Context): Boolean {
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (tm.simState == TelephonyManager.SIM_STATE_ABSENT) {
                return false
            }

            // No SIM gives false at once; before O, getDataEnabled is read by reflection, and any
            // exception on either path ends in false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return tm.isDataEnabled
            } else {
                val getMobileDataEnabledMethod =
                    tm.javaClass.getDeclaredMethod("getDataEnabled")
                return getMobileDataEnabledMethod.invoke(tm) as Boolean
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

}
