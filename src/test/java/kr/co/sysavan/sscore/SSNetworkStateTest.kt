/*
 * Tests SSNetworkState against Robolectric's shadow ConnectivityManager by calling the registered
 * network callback by hand. Startup runs androidx.startup's InitializationProvider and SSShared,
 * and sets up an activity, before the callback is looked up. The call to single() fails if no
 * callback or several callbacks are registered. State is read both directly and through
 * networkConnectedFlow. Real sleeps check that a short drop is not published.
 */
package kr.co.sysavan.sscore

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.appcompat.app.AppCompatActivity
import androidx.startup.InitializationProvider
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SSNetworkStateTest {
    @Test
    fun followsTheDefaultNetworkAndDelaysOnlyDisconnection() {
        val app = RuntimeEnvironment.getApplication()
        // Setting up the provider runs the androidx.startup initializers before SSShared is
        // initialized.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        SSShared.initialize(app)
        ShadowLooper.idleMainLooper()
        Robolectric.buildActivity(AppCompatActivity::class.java).setup()

        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The network id is arbitrary. The capabilities below are attached to this network only.
        val network = ShadowNetwork.newInstance(7)
        // INTERNET, VALIDATED and NOT_SUSPENDED are all set, so the network can count as connected
        // once it is available.
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
        })
        val callback = shadowOf(cm).networkCallbacks.single()
        // Registered capabilities alone do not connect: the state stays false until onAvailable is
        // called.
        assertFalse(SSNetworkState.isNetworkConnected())

        callback.onAvailable(network)
        awaitConnected(true)
        assertTrue(SSNetworkState.isNetworkConnected())

        // a drop shorter than a second is not published
        callback.onLost(network)
        // At 300 ms a one-second delay has not passed, so the state still reads connected. After
        // onAvailable and a further 1200 ms, past that delay, it must still be connected, which
        // shows the pending loss was dropped.
        Thread.sleep(300)
        assertTrue(SSNetworkState.isNetworkConnected())
        callback.onAvailable(network)
        Thread.sleep(1200)
        assertTrue(SSNetworkState.isNetworkConnected())

        // a network that lacks VALIDATED does not count
        callback.onCapabilitiesChanged(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        awaitConnected(false)
        assertFalse(SSNetworkState.isMeteredNetwork())
    }

    /**
     * Blocks for up to 3000 ms until the flow emits the wanted value. Otherwise withTimeout throws
     * TimeoutCancellationException and the test fails.
     */
    private fun awaitConnected(value: Boolean) = runBlocking {
        withTimeout(3000) { SSNetworkState.networkConnectedFlow.first { it == value } }
    }
}
