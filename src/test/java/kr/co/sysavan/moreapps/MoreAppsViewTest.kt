/*
 * Exercises MoreAppsView through its web bridge: the page's calls go in via MoreAppsPage, and apps
 * count as installed once an ACTION_VIEW intent filter is registered for them. The test watches
 * started activities, the WebView's loaded URL and its evaluated JavaScript. The lock and close
 * callbacks record into locks and closes, and passLock decides the lock's outcome.
 */
package kr.co.sysavan.moreapps

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.startup.InitializationProvider
import java.time.Duration
import kr.co.sysavan.MoreAppsPage
import kr.co.sysavan.sscore.SSShared
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import wendu.dsbridge.clone.DWebView

@RunWith(RobolectricTestRunner::class)
class MoreAppsViewTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The method names the view asked the kids lock about, in order.
     */
    private val locks = mutableListOf<String>()
    /**
     * Null entries are kept, as a closePage argument of 42 shows.
     */
    private val closes = mutableListOf<MoreAppsNextActionData?>()
    private var passLock = true

    /**
     * Uri.launch and SSMarket read SSShared.appctx, so it is set before any view exists; idling
     * runs anything initialize posted.
     */
    @Before
    fun setUp() {
        SSShared.initialize(app)
        ShadowLooper.idleMainLooper()
    }

    private fun show(activity: Activity) = MoreApps.showMoreAppsView(activity, "https://moreapps.example/",
        { _, method, onSuccess, onFail -> locks += method; if (passLock) onSuccess.run() else onFail.run() },
        { _, nextAction -> closes += nextAction })

    /**
     * Returns the controller rather than the activity, so a test can pause and resume it.
     */
    private fun activity() = Robolectric.buildActivity(AppCompatActivity::class.java).setup()

    private fun MoreAppsView.web(): DWebView = MoreAppsPage.web(this)

    private fun MoreAppsView.page(method: String, arg: Any?): Any? = MoreAppsPage.call(this, method, arg)

    /**
     * CATEGORY_DEFAULT is needed because Intent.resolveActivity only matches default activities;
     * without it Uri.launch would find nothing to open.
     */
    private fun installApp(scheme: String) {
        val component = ComponentName("com.other.app", "com.other.app.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addDataScheme(scheme)
            addCategory(Intent.CATEGORY_DEFAULT)
        })
    }

    /**
     * Moves the main looper clock 2 s ahead, so the next page call falls outside the double-click
     * interval.
     */
    private fun waitPastDoubleClick() = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    @Test
    fun pageCallsReachTheJsApi() {
        val view = show(activity().get())
        assertEquals("https://moreapps.example/", shadowOf(view.web()).lastLoadedUrl)

        // googleplay is Market.GooglePlay's value, which SSMarket.getMyMarket picks when no known
        // store installed the app.
        val info = view.page("getHostSystemInfo", null) as JSONObject
        assertEquals("googleplay", info.getString("market"))
        assertEquals(app.packageName, info.getString("app_bundle_or_pkg"))
        assertEquals("3.2", info.getString("app_version"))

        installApp("otherapp")
        // No activity answers the missing scheme, so the app counts as not installed.
        assertEquals(false, view.page("checkAppInstalled", JSONObject().put("url_scheme", "missing")))
        assertEquals(true, view.page("checkAppInstalled", JSONObject().put("url_scheme", "otherapp")))
        // the market's own key wins over url_scheme
        assertEquals(true, view.page("checkAppInstalled", JSONObject().put("url_scheme", "missing").put("googleplay_url_scheme", "otherapp://")))
        // Likewise, a market key naming an absent scheme makes the app count as missing even
        // though url_scheme is installed.
        assertEquals(false, view.page("checkAppInstalled", JSONObject().put("url_scheme", "otherapp").put("googleplay_url_scheme", "missing")))
    }

    @Test
    fun urlSchemeGetsAHostWhenAsked() {
        val api = show(activity().get()).JsApi()
        assertEquals("app://", api.getUrlSchemeFromAppInfo(JSONObject().put("url_scheme", "app"), false))
        // With true, a bare scheme gets the host api, an existing host such as x is kept, and a
        // missing url_scheme gives an empty string.
        assertEquals("app://api", api.getUrlSchemeFromAppInfo(JSONObject().put("url_scheme", "app"), true))
        assertEquals("app://api", api.getUrlSchemeFromAppInfo(JSONObject().put("url_scheme", "app://"), true))
        assertEquals("app://x", api.getUrlSchemeFromAppInfo(JSONObject().put("url_scheme", "app://x"), true))
        assertEquals("", api.getUrlSchemeFromAppInfo(JSONObject(), true))
    }

    @Test
    fun installOrLaunchAppPassesTheKidsLockOnceAndIgnoresDoubleClicks() {
        val view = show(activity().get())
        installApp("market")
        val storeApp = JSONObject().put("url_scheme", "missing").put("store_id", "com.other.game")

        // The lock is still asked (it is the first entry in locks), but failing it starts nothing.
        passLock = false
        view.page("installOrLaunchApp", storeApp)
        assertNull(shadowOf(app).nextStartedActivity)
        waitPastDoubleClick()

        passLock = true
        view.page("installOrLaunchApp", storeApp)
        // The app's scheme is not installed, so the store page opens: appPageUri, then store_id,
        // then a referrer that Uri.encode turns into the %3D and %26 form.
        val opened = shadowOf(app).nextStartedActivity.data.toString()
        assertTrue(opened, opened.startsWith("market://details?id=com.other.game&referrer=utm_source%3D${app.packageName}%26utm_medium%3Dmoreapps"))

        view.page("installOrLaunchApp", storeApp) // within the double-click interval
        assertNull(shadowOf(app).nextStartedActivity)
        waitPastDoubleClick()
        // openUrl skips the kids lock, so locks holds only the two installOrLaunchApp entries and
        // the double-clicked call added none.
        view.page("openUrl", "market://details?id=x")
        assertEquals("market://details?id=x", shadowOf(app).nextStartedActivity.data.toString())
        assertEquals(listOf("installOrLaunchApp", "installOrLaunchApp"), locks)
    }

    @Test
    fun closePageTakesAnActionNameAMapOrNothing() {
        val activity = activity().get()
        val view = show(activity)
        // Answers true when it closes; a second call inside the interval answers false and adds
        // nothing to closes.
        assertEquals(true, view.page("closePage", "membership"))
        assertEquals(false, view.page("closePage", "membership")) // within the double-click interval
        // Calls on fresh views are not blocked by the first view's recent click, as the four
        // closes show.
        show(activity).page("closePage", "apps")
        show(activity).page("closePage", JSONObject().put("m1_id", "Math").put("m2_id", "Equation"))
        show(activity).page("closePage", 42)

        // An action name sets isOpenMembershipPageAction (true only for membership), a map becomes
        // the bundle, and any other argument gives null.
        assertTrue(closes[0]!!.isOpenMembershipPageAction)
        assertFalse(closes[1]!!.isOpenMembershipPageAction)
        assertEquals("Equation", closes[2]!!.bundle.getString("m2_id"))
        assertNull(closes[3])
        assertEquals(4, closes.size)
        // Every closed view has removed itself from the activity's content.
        assertEquals(0, activity.findViewById<android.view.ViewGroup>(android.R.id.content).childCount)
    }

    @Test
    fun networkErrorShowsRetryWhichReloadsTheStartPage() {
        val view = show(activity().get())
        val error = view.findViewById<View>(R.id.network_error_layout)
        assertEquals(View.GONE, error.visibility)
        // Hand-built request and error objects let the test call the WebViewClient's
        // onReceivedError directly.
        fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val hostNotFound = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // an image of the page that fails to load leaves the page as it is
        shadowOf(view.web()).webViewClient.onReceivedError(view.web(), request("https://cdn.example/a.png", false), hostNotFound)
        assertEquals(View.GONE, error.visibility)
        assertEquals("https://moreapps.example/", shadowOf(view.web()).lastLoadedUrl)
        // A main-frame failure shows the error layout and swaps the page for about:blank.
        shadowOf(view.web()).webViewClient.onReceivedError(view.web(), request("https://moreapps.example/", true), hostNotFound)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals("about:blank", shadowOf(view.web()).lastLoadedUrl)
        // Retry loads the start URL again, not the blank page loaded last.
        view.findViewById<View>(R.id.retry).performClick()
        assertEquals("https://moreapps.example/", shadowOf(view.web()).lastLoadedUrl)
    }

    @Test
    fun appInstalledFromTheStoreIsRefreshedOnResume() {
        // Runs the androidx.startup initializers as app start would, before the activity is built.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val controller = activity()
        val view = show(controller.get())
        installApp("market")
        // newgame is not installed yet, so this opens the store page; installing it afterwards is
        // what the refresh reports.
        view.page("installOrLaunchApp", JSONObject().put("url_scheme", "newgame").put("store_id", "com.new.game"))
        installApp("newgame")

        controller.pause()
        // Pausing, letting time pass and resuming makes the view send refreshApp with the apps
        // opened in the store, their info passed as a JSON string inside data.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        controller.resume()
        assertEquals("window._handleMessageFromNative({\"method\":\"refreshApp\",\"data\":\"[{\\\"url_scheme\\\":\\\"newgame\\\",\\\"store_id\\\":\\\"com.new.game\\\"}]\"})",
            shadowOf(view.web()).lastEvaluatedJavascript)
    }
}
