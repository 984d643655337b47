package kr.co.sysavan.sspush

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit
import kr.co.sysavan.sscore.SSOneThreadExecutor
import kr.co.sysavan.sscore.SSShared
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import standin.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class SSPushTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server on a fresh port
     * with an empty registration list.
     */
    private val server = StandInServer.start()

    @Before
    fun setUp() = SSShared.initialize(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        server.stop()
        // status is shared static state, and resetting it keeps SERVICE_MISSING from leaking into
        // later tests.
        GoogleApiAvailability.status = ConnectionResult.SUCCESS
    }

    /** Lets the token task answer, then waits for the network thread's queue. */
    private fun settle(): List<String> {
        ShadowLooper.idleMainLooper()
        // The empty task's get blocks until the executor reaches it, for up to 10 seconds, and
        // then throws TimeoutException.
        SSOneThreadExecutor.SSNetworkThreadExecutor.submit {}.get(10, TimeUnit.SECONDS)
        return server.pushRegistrations.map { it["token"].asString }
    }

    @Test
    fun initialiseRegistersTheTokenAndARefreshedOne() {
        SSPush.initialize(SSPushConfig(server.url))
        val token = FirebaseMessaging.getInstance().getToken().result!!
        assertEquals(listOf(token), settle())
        val registration = server.pushRegistrations.single()
        assertEquals("fcm", registration["platform"].asString)
        assertEquals(RuntimeEnvironment.getApplication().packageName, registration["package"].asString)

        Robolectric.buildService(SSPushMessagingService::class.java).create().get().onNewToken("refreshed")
        assertEquals(listOf(token, "refreshed"), settle())
    }

    @Test
    fun anUnchangedTokenIsSentAgainOnlyWhenForced() {
        SSPush.initialize(SSPushConfig(server.url))
        assertEquals(1, settle().size)
        // The token is the same as before, so initialising again adds no registration; force =
        // true on the next call sends it once more.
        SSPush.initialize(SSPushConfig(server.url))
        assertEquals(1, settle().size)
        SSPush.client!!.registerToSSPushServer(updateSessionTime = false, force = true)
        assertEquals(2, settle().size)
    }

    @Test
    fun nothingIsRegisteredWithoutPlayServices() {
        GoogleApiAvailability.status = ConnectionResult.SERVICE_MISSING
        SSPush.initialize(SSPushConfig(server.url))
        Robolectric.buildService(SSPushMessagingService::class.java).create().get().onNewToken("refreshed")
        assertEquals(emptyList<String>(), settle())
    }
}
