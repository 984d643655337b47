/*
 * Tracks whether the device has a usable network and exposes it both as a StateFlow and through
 * synchronous checks. On API 24 and later, a default-network callback updates
 * _networkConnectedFlow. Below 24, a connectivity broadcast receiver updates the flow, and
 * isNetworkConnected queries activeNetworkInfo directly. initialize must run first: it adds the
 * process lifecycle observer, whose onStart registers the callback or receiver and whose onStop
 * removes it. Updates therefore arrive only while the process lifecycle is started. Until the
 * first report, the flow holds false.
 */
package kr.co.sysavan.sscore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.net.ConnectivityManagerCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.jvm.JvmStatic

internal object SSNetworkState {

    private val initializeFlag = SSInitializeFlag()

    private val logger by lazy { SSLogger(this::class) }
    private val osSince24 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    private val connManager : ConnectivityManager by lazy {
        SSShared.appctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * On API 24+ this returns the cached flow value instead of asking the system, so it reads
     * false until the callback has reported a network that passes isNetworkAvailable.
     */
    @JvmStatic
    fun isNetworkConnected() : Boolean {
        if (osSince24 == false) {
            return isNetworkConnectedUnder24()
        }

        return _networkConnectedFlow.value
    }

    @JvmStatic
    fun isMeteredNetwork() : Boolean{
        // Short-circuits to false when disconnected, so the metered query is made only for a
        // connected network.
        return isNetworkConnected() && ConnectivityManagerCompat.isActiveNetworkMetered(connManager)
    }

    /**
     * Counts a network that is still connecting as connected, which is looser than the capability
     * checks used on API 24+.
     */
    private fun isNetworkConnectedUnder24() : Boolean{
        val networkInfo = connManager.activeNetworkInfo
        return (networkInfo != null && networkInfo.isConnectedOrConnecting)
    }

    internal fun initialize() {
        initializeFlag.initializeOnce {
            // Lifecycle.addObserver must be called on the main thread, so registration is posted
            // to the main looper and may happen after initialize returns.
            Handler(Looper.getMainLooper()).post {
                ProcessLifecycleOwner.get().lifecycle.addObserver(ProcessLifecycleObserver)
            }
        }
    }

    /**
     * If the process is already started when this is added, the lifecycle registry replays
     * onCreate and onStart to it, so registration still happens.
     */
    private object ProcessLifecycleObserver : DefaultLifecycleObserver {
        override fun onCreate(owner: LifecycleOwner) {
            owner.lifecycleScope.launch {
                logger.verbose("ProcessLifecycleObserver onCreate ${owner.lifecycle.currentState}")
            }
        }

        override fun onStart(owner: LifecycleOwner) {
            if (osSince24) {
                // A fresh checker is created on each start because re-registering the same
                // NetworkCallback instance throws, and onStop unregisters exactly the instance
                // stored here.
                networkConnectedChecker = NetworkConnectedChecker()
                connManager.registerDefaultNetworkCallback(networkConnectedChecker)
            } else {
                SSShared.appctx.registerReceiver(networkStateBroadcastReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
            }
        }

        override fun onStop(owner: LifecycleOwner) {
            if (osSince24) {
                connManager.unregisterNetworkCallback(networkConnectedChecker)
            } else {
                SSShared.appctx.unregisterReceiver(networkStateBroadcastReceiver)
            }
        }
    }

    /**
     * Assigned only in onStart on API 24+, and onStop reads it, which relies on onStart having run
     * before onStop.
     */
    private lateinit var networkConnectedChecker : NetworkConnectedChecker
    private val pendingSingleActor = SSPendingSingleActor(CoroutineScope(Dispatchers.IO))

    private fun isNetworkAvailable(network: Network?): Boolean {
        if (network == null) return false
        val nc = connManager.getNetworkCapabilities(network) ?: return false
        return isNetworkAvailable(nc)
    }

    /**
     * All listed capabilities must be present. For example, a network with INTERNET but not yet
     * VALIDATED, as behind a captive portal, returns false. On API 28+, a suspended network also
     * fails.
     */
    private fun isNetworkAvailable(nc: NetworkCapabilities): Boolean {
        val capabilities: MutableList<Int> = ArrayList()
        capabilities.add(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        capabilities.add(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            capabilities.add(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
        }

        for (capability in capabilities) {
            if (!nc.hasCapability(capability)) {
                return false
            }
        }

        return true
    }


    private class NetworkConnectedChecker : ConnectivityManager.NetworkCallback() {
        /**
         * The most recent network reported by onAvailable; capability and loss events are compared
         * against it.
         */
        private var activeNetwork: Network? = null

        override fun onAvailable(network: Network) {
            logger.verbose("onAvailable $network")
            activeNetwork = network
            updateNetworkConnectedState()
        }

        override fun onLost(network: Network) {
            logger.verbose("onLost : $network")
            // A loss of some other network leaves the tracked network in place, but the state is
            // still re-evaluated.
            if (activeNetwork == network) {
                activeNetwork = null
            }
            updateNetworkConnectedState()
        }

        override fun onUnavailable() {
            logger.verbose("onUnavailable")
            activeNetwork = null
            updateNetworkConnectedState()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            // For the tracked network, the capabilities delivered with the event are used directly
            // instead of querying ConnectivityManager again.
            if (activeNetwork == network) {
                updateNetworkConnectedState(networkCapabilities)
            } else {
                updateNetworkConnectedState()
            }
        }

        private fun updateNetworkConnectedState(networkCapabilities : NetworkCapabilities? = null) {
            val networkConnected =
                    when{
                        networkCapabilities != null -> isNetworkAvailable(networkCapabilities)
                        else -> isNetworkAvailable(activeNetwork)
                    }

            // A connected result is passed to pendingSingleActor with 0L and a disconnected result
            // with 1000L, so the two outcomes reach the flow on different terms.
            SSNetworkState.pendingSingleActor.launch(if (networkConnected) 0L else 1000L) { _networkConnectedFlow.value = networkConnected }
        }
    }

    private val _networkConnectedFlow = MutableStateFlow<Boolean>(false)
    /**
     * Read-only view for collectors; the only writes happen in the pendingSingleActor blocks.
     */
    val networkConnectedFlow: StateFlow<Boolean> = _networkConnectedFlow.asStateFlow()

    private val networkStateBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            logger.verbose("NetworkBroadcaseReceiver onReceive")
            val networkConnected = isNetworkConnectedUnder24()
            // Uses the same 0L/1000L arguments as the API 24+ path, so both paths update the flow
            // the same way.
            pendingSingleActor.launch(if (networkConnected) 0L else 1000L) { _networkConnectedFlow.value = networkConnected } }
    }
}
