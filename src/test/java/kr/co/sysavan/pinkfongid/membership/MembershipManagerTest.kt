/*
 * Runs MembershipManager end to end against the server from StandInServer.start() and against
 * StoreBilling, covering purchase, sync, logout, cancel, kids lock, the membership page and
 * closing more-apps. Callbacks fill local variables, and awaitMain pumps the main looper until
 * they arrive. tearDown logs out after each test, and config swaps are undone in finally.
 */
package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import android.view.ViewGroup
import kr.co.sysavan.Dialogs
import kr.co.sysavan.MoreAppsPage
import kr.co.sysavan.moreapps.MoreAppsView
import kr.co.sysavan.awaitMain
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.data.LogoutResult
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.sscore.SSShared
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import standin.billing.StoreBilling
import standin.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class MembershipManagerTest {
    companion object {
        /** One server for the class: MembershipManager keeps its first init for the process. */
        val server by lazy { StandInServer.start() }
    }

    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // SSShared comes first; the base and pre-live URLs both point at the one server, pre-live
        // under its own path.
        SSShared.initialize(RuntimeEnvironment.getApplication())
        MembershipManager.init(RuntimeEnvironment.getApplication(),
            Config(Config.Server.Interactive(baseUrl = server.url, preLiveUrl = server.url + "prelive/")))
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = PinkfongID.logout()

    private fun buy(sku: String, paid: Boolean): Result<List<OwnedItem>> {
        // Pays only the next purchase; without it the store flow ends as PurchaseUserCanceled, as
        // unpaidOrUnknownPurchaseAnswersItsState checks.
        if (paid) StoreBilling.payNextPurchaseForTest()
        var result: Result<List<OwnedItem>>? = null
        MembershipManager.purchaseInApp(PurchaseParams(activity, sku) { result = it })
        awaitMain("purchase") { result != null }
        return result!!
    }

    private fun signIn(id: String) {
        // Feeds in the login screen's result directly: RESULT_OK with the user ID extra.
        PinkfongID.LoginResult.fromOnActivityResult(Activity.RESULT_OK, Intent().putExtra(PinkfongID.EXTRA_USER_ID, id))
    }

    @Test
    fun paidPurchaseIsVerifiedKeptAndGrantsItsVskus() {
        val result = buy("kr.co.sysavan.item.songs", paid = true)
        val owned = (result as Result.Success).data
        assertTrue(owned.any { it.inAppProduct == "kr.co.sysavan.item.songs" && !it.isSubscription })
        // Verification also grants the product's vskus; songs gives vsku.songs.
        assertTrue("vsku.songs" in MembershipManager.getOwnedVSKUs())
    }

    @Test
    fun unpaidOrUnknownPurchaseAnswersItsState() {
        assertEquals(Result.Error(State.PurchaseUserCanceled), buy("kr.co.sysavan.item.stories", paid = false))
        // An unknown SKU fails as InvalidItem even when payment would go through.
        assertEquals(Result.Error(State.InvalidItem), buy("kr.co.sysavan.item.unknown", paid = true))
    }

    @Test
    fun syncHandsTheStoresPurchasesToTheSignedInId() {
        // Bought before any sign-in, then handed over by sync once an ID is signed in.
        buy("kr.co.sysavan.item.stories", paid = true)
        signIn("kid@example")
        var result: Result<List<OwnedItem>>? = null
        MembershipManager.sync(SyncParams { result = it })
        awaitMain("sync") { result != null }
        assertTrue((result as Result.Success).data.any { it.inAppProduct == "kr.co.sysavan.item.stories" })
        assertTrue("vsku.stories" in MembershipManager.getOwnedVSKUs())
    }

    @Test
    fun logoutAsksFirstOnlyWithASubscription() {
        signIn("parent@example")
        buy("kr.co.sysavan.subs.monthly", paid = true)
        assertTrue(MembershipManager.getOwnedVSKUs().containsAll(listOf("vsku.songs", "vsku.stories", "vsku.games")))
        val results = mutableListOf<Int>()
        // With a subscription owned, the confirm dialog appears; its positive button keeps the
        // user signed in and answers Cancel.
        MembershipManager.showLogoutConfirmPopupIfNeed(activity) { results += it }
        ShadowLooper.idleMainLooper()
        assertEquals(activity.getString(R.string.logout_confirm), Dialogs.latestMessage())
        Dialogs.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(LogoutResult.Cancel.value), results)

        MembershipManager.showLogoutConfirmPopupIfNeed(activity) { results += it }
        // The negative button goes ahead: Success, no user ID and no subscription items left in
        // local storage.
        Dialogs.press(DialogInterface.BUTTON_NEGATIVE)
        awaitMain("logout") { results.size == 2 }
        assertEquals(LogoutResult.Success.value, results[1])
        assertNull(PinkfongID.userID)
        assertTrue(MembershipManager.helper.ownedItemsFromLocal.none { it.isSubscription })

        // no subscription now: no dialog, straight to logout
        val shown = ShadowDialog.getShownDialogs().size
        MembershipManager.showLogoutConfirmPopupIfNeed(activity) { results += it }
        awaitMain("logout") { results.size == 3 }
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun cancelAllDropsRunningWork() {
        var answered = false
        // Cancelling straight after starting keeps the callback from ever firing; the sleep gives
        // background work time to finish, and idling flushes anything it posted to the main
        // thread.
        MembershipManager.purchaseInApp(PurchaseParams(activity, "kr.co.sysavan.item.songs") { answered = true })
        MembershipManager.cancelAll()
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertTrue(!answered)
    }

    @Test
    fun kidsLockAndMembershipPageForEachServerKind() {
        val passed = mutableListOf<Boolean>()
        MembershipManager.showKidsLock(activity, { passed += true }, { passed += false })
        Dialogs.answerKidsLock(right = true)
        assertEquals(listOf(true), passed)

        // With the Interactive config from setUp, this starts the interactive ProductActivity.
        MembershipManager.startMembershipPage(activity)
        assertEquals(kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component!!.className)
        val interactive = MembershipManager.config
        // config is swapped in place, so finally restores the Interactive one for the tests that
        // follow.
        try {
            MembershipManager.config = Config(Config.Server.Pinkfongtv(), isScreenVertical = true)
            val intent = MembershipManager.getMembershipPageIntent(activity)
            assertEquals(kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity::class.java.name, intent.component!!.className)
            // isScreenVertical reaches the page as the screen_orientation extra.
            assertTrue(intent.getBooleanExtra("screen_orientation", false))
            // An anonymous Server subclass with an empty pagePath makes getMembershipPageIntent
            // throw IllegalArgumentException.
            MembershipManager.config = Config(object : Config.Server(false, "", "") { override val pagePath = "" })
            assertThrows(IllegalArgumentException::class.java) { MembershipManager.getMembershipPageIntent(activity) }
        } finally {
            MembershipManager.config = interactive
        }
    }

    @Test
    fun moreAppsClosesToTheMembershipPageOrToTheHost() {
        val pageClass = kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity::class.java.name
        val closed = mutableListOf<String>()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // The newest MoreAppsView is the last child of the content view.
        fun shown() = content.getChildAt(content.childCount - 1) as MoreAppsView

        MembershipManager.showMoreApps(activity) { closed += "host" }
        // apps closes to the host callback and starts nothing; membership starts the membership
        // page instead, and the host callback is not called for it.
        MoreAppsPage.call(shown(), "closePage", "apps")
        assertEquals(listOf("host"), closed)
        assertNull(shadowOf(activity).nextStartedActivity)
        MembershipManager.showMoreApps(activity) { closed += "host" }
        MoreAppsPage.call(shown(), "closePage", "membership")
        assertEquals(pageClass, shadowOf(activity).nextStartedActivity.component!!.className)

        // The launcher is built after create and before start, the order androidx requires for
        // activity-result registration; start and resume follow.
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).create()
        val launcher = MembershipActivityResultLauncher.MembershipPage(controller.get())
        val host = controller.start().resume().visible().get()
        // With a launcher the page opens through startActivityForResult, and with useKidsLock
        // false no lock has to be answered first.
        MembershipManager.showMoreAppsEx(host, launcher, useKidsLock = false) { closed += "host" }
        val hostContent = host.findViewById<ViewGroup>(android.R.id.content)
        MoreAppsPage.call(hostContent.getChildAt(hostContent.childCount - 1) as MoreAppsView, "closePage", "membership")
        assertEquals(pageClass, shadowOf(host).nextStartedActivityForResult.intent.component!!.className)
        assertEquals(listOf("host"), closed)
    }
}
