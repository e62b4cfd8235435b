package com.selvilix.snotex.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import com.selvilix.snotex.data.DefaultNetworkTracker
import com.selvilix.snotex.domain.Connectivity
import com.selvilix.snotex.domain.ConnectivityReport
import com.selvilix.snotex.domain.NetworkFacts
import com.selvilix.snotex.util.AppLog

/**
 * Observes the device's default network and keeps observing across network changes by registering a
 * callback, so a connection change cannot leave the screen showing a stale answer.
 */
class SystemConnectivity(
    context: Context,
    private val onChange: (ConnectivityReport) -> Unit,
) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    private val tracker = DefaultNetworkTracker(onChange)
    private var callback: ConnectivityManager.NetworkCallback? = null

    fun start() {
        // Start is idempotent: while a callback is registered, a second call does nothing, so the
        // callback is never registered twice.
        if (callback != null) return
        val system = manager
        // Without a ConnectivityManager the honest answer is "unknown", not a guess of offline.
        if (system == null) {
            onChange(ConnectivityReport(Connectivity.UNKNOWN))
            return
        }
        val newCallback =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    tracker.onAvailable(network, facts(system.getNetworkCapabilities(network)))
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    networkCapabilities: NetworkCapabilities,
                ) {
                    val facts = facts(networkCapabilities) ?: return
                    tracker.onCapabilitiesChanged(network, facts)
                }

                override fun onLost(network: Network) {
                    tracker.onLost(network)
                }
            }

        // A failure to read or register must not crash the app; the state is then reported as unknown.
        try {
            // The callback is registered before the current network is read, so a change in
            // between still arrives. Callbacks run on the main looper.
            system.registerDefaultNetworkCallback(newCallback, Handler(Looper.getMainLooper()))
            // The callback is kept only after registration succeeds, so stop() never unregisters
            // one the system did not accept.
            callback = newCallback

            val current = system.activeNetwork
            // There may be no active network, or its capabilities may be unreadable; the tracker
            // then gets null.
            tracker.begin(current, current?.let { system.getNetworkCapabilities(it) }?.let(::facts))
        } catch (e: SecurityException) {
            AppLog.w(TAG, "The connection state could not be read, so it is treated as unknown", e)
            onChange(ConnectivityReport(Connectivity.UNKNOWN))
        } catch (e: RuntimeException) {
            // Other registration failures are survivable too: report unknown and keep the app alive.
            AppLog.w(TAG, "The connection callback could not be registered, so the connection is treated as unknown", e)
            onChange(ConnectivityReport(Connectivity.UNKNOWN))
        }
    }

    fun stop() {
        val registered = callback ?: return
        // The callback is cleared before unregistering, so start() works again even if
        // unregistering throws.
        callback = null
        try {
            manager?.unregisterNetworkCallback(registered)
        } catch (e: IllegalArgumentException) {
            // A callback that is already unregistered needs no further work.
            AppLog.w(TAG, "The connection callback was already unregistered", e)
        }
    }

    /**
     * Null capabilities give null facts. The second flag reports whether the system confirmed the
     * network's internet access.
     */
    private fun facts(capabilities: NetworkCapabilities?): NetworkFacts? =
        capabilities?.let {
            NetworkFacts(
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            )
        }

    private companion object {
        const val TAG = "Connectivity"
    }
}
