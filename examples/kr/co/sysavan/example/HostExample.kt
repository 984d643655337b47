/*
 * Drives one Robolectric activity through each module in a fixed order and prints every outcome
 * with step: core setup, two event popups, a suspending dialog, the more-apps overlay with its
 * kids lock, push registration, membership calls, and finally the membership product page.
 * Robolectric does not run posted main-thread work by itself, so the host calls
 * ShadowLooper.idleMainLooper after each action that posts. SSShared is initialised first because
 * later modules read it, and MembershipManager.init comes before any membership call. The server
 * started for push is reused for membership and stopped at the end.
 */
package kr.co.sysavan.example

import android.content.DialogInterface
import android.graphics.Rect
import android.view.KeyEvent
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import com.unity3d.player.UnityPlayer
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.Dialogs
import kr.co.sysavan.pinkfongid.membership.R as KR
import kr.co.sysavan.pinkfongid.membership.ui.FragmentAccessor
import kr.co.sysavan.pinkfongid.membership.ui.Pages
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity
import kr.co.sysavan.MoreAppsPage
import kr.co.sysavan.awaitMain
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.unitywrapper.ErrorManager
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.moreapps.MoreApps
import kr.co.sysavan.sscore.SSOneThreadExecutor
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sspush.SSPush
import kr.co.sysavan.sspush.SSPushConfig
import kr.co.sysavan.sscore.support.ui.SuspendSimpleAlertDialog
import kr.co.sysavan.sspatcher.popup.EventPopupDialogAlert
import kr.co.sysavan.sspatcher.popup.EventPopupDialogImage
import kr.co.sysavan.sspatcher.vo.PatcherEvent
import kr.co.sysavan.sspatcher.vo.PatcherEvent.EventDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer

/**
 * The example host: a game activity under Robolectric that starts each module from its public
 * call and prints what came back. Run it with `mvn test -Dtest='HostExample*' -Dsurefire.forks=1`;
 * HostExamplePinkfongtv is the same host built for the Pinkfong TV membership page.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@RoboConfig(qualifiers = "w1024dp-h768dp")
class HostExample {
    /**
     * Every line gets the "[host]" prefix, which keeps this host's output apart from the other
     * host's "[host ptv]" lines.
     */
    private fun step(text: String) = println("[host] $text")

    @Test
    fun run() {
        // setup() carries the activity through create, start and resume, so its content view
        // exists for the overlays and dialogs below.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        SSShared.initialize(activity.application)
        // Runs whatever initialisation posted to the main looper before the package name is read.
        ShadowLooper.idleMainLooper()
        step("sscore initialised for ${SSShared.appctx.packageName}")

        val alert = PatcherEvent(EventDialog(EventDialog.Type.Alert, "Event", "Gift for you today", "Get", "Later"))
        EventPopupDialogAlert(activity).show(alert) { step("alert event closed, ok=$it") }
        step("alert event shows: ${Dialogs.latestMessage()}; pressing Get")
        Dialogs.press(DialogInterface.BUTTON_POSITIVE)

        val image = File.createTempFile("event", ".png").also {
            ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", it)
        }
        // Rect takes left, top, right, bottom: the OK area is the lower-left block (x 0–100, y
        // 50–100) and the close area the top-right corner (x 150–200, y 0–30) of the 200x100
        // image.
        val imageEvent = PatcherEvent(EventDialog(EventDialog.Type.Image, imageDownloadElement = PatcherEvent.DownloadElement(image),
            imageOk = Rect(0, 50, 100, 100), imageClose = Rect(150, 0, 200, 30)))
        val shown = EventPopupDialogImage(activity).show(imageEvent) { step("image event closed, ok=$it") }
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        ShadowLooper.idleMainLooper()
        step("image event shown=$shown, overlays=${content.childCount}; pressing back")
        // Back is sent as a down and then an up event, as a real key press arrives, so a handler
        // acting on either half sees it.
        content.getChildAt(0).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        content.getChildAt(0).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))

        // The suspending show() has to run on the main thread, so it is started with async on
        // Dispatchers.Main; the Deferred holds the chosen button once the dialog is answered.
        val answer = CoroutineScope(Dispatchers.Main).async {
            SuspendSimpleAlertDialog.Builder(activity).setMessage("Save before quitting?")
                .setPositiveButton("Save").setNegativeButton("Quit").show()
        }
        ShadowLooper.idleMainLooper()
        step("suspend dialog shows: ${Dialogs.latestMessage()}; pressing Save")
        Dialogs.press(DialogInterface.BUTTON_POSITIVE)
        // getCompleted is the experimental API behind the class's OptIn and throws
        // IllegalStateException if the Deferred is not yet complete, so the press above must
        // already have resumed the dialog.
        step("suspend dialog returned ${answer.getCompleted()}")

        val moreApps = MoreApps.showMoreAppsView(activity,
            showKidsLockDelegate = { _, method, onSuccess, onFail ->
                KidsLock(activity, { onSuccess.run() }, { onFail.run() }).show()
                step("kids lock asked for $method; answering")
                Dialogs.answerKidsLock(right = true)
            },
            onCloseMoreAppsHandler = { _, next -> step("more apps closed, membership asked=${next?.isOpenMembershipPageAction}") })
        step("more apps loads ${shadowOf(MoreAppsPage.web(moreApps)).lastLoadedUrl}")
        // The last call closes the page with "membership", so the wrapper in
        // MoreApps.showMoreAppsView dismisses the view before the close handler above prints the
        // action.
        for ((method, arg) in listOf("getHostSystemInfo" to null, "openUrl" to "https://example.com/", "closePage" to "membership")) {
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS) // as a person, no faster than the double-click guard
            step("page called $method: ${MoreAppsPage.call(moreApps, method, arg)}")
        }
        step("more apps still shown: ${moreApps.parent != null}")

        val server = StandInServer.start()
        SSPush.initialize(SSPushConfig(server.url))
        ShadowLooper.idleMainLooper()
        // get() blocks until the empty task has run; on an executor that runs its tasks one at a
        // time, work queued there before it has then finished.
        SSOneThreadExecutor.SSNetworkThreadExecutor.submit {}.get()
        step("push server recorded: ${server.pushRegistrations}")

        // Both URLs point at the server, pre-live under its "prelive/" path, so the hidden
        // screen's pre-live mode reaches it too.
        MembershipManager.init(activity, Config(Config.Server.Interactive(baseUrl = server.url, preLiveUrl = server.url + "prelive/")))
        step("membership initialised against ${server.url}")
        var purchase: Any? = null
        // Results come back through callbacks, so each call stores into a local var and the host
        // waits on the main looper until it is set.
        MembershipManager.purchaseInApp(PurchaseParams(activity, "kr.co.sysavan.item.songs") { purchase = it })
        awaitMain { purchase != null }
        step("purchase of kr.co.sysavan.item.songs (the store answers unpaid): $purchase")
        step("owned vskus: ${MembershipManager.getOwnedVSKUs()}")
        var synced: Any? = null
        MembershipManager.sync(SyncParams { synced = it })
        awaitMain { synced != null }
        step("sync: $synced")
        var loggedOut: Int? = null
        MembershipManager.showLogoutConfirmPopupIfNeed(activity) { loggedOut = it }
        awaitMain { loggedOut != null }
        step("logout without a subscription asks nothing; result ${loggedOut}")
        ErrorManager.sendErrorCallback("task-7", Result.Error(State.PurchaseUserCanceled))
        step("Unity was sent: ${UnityPlayer.sent.last()}")

        MembershipManager.startMembershipPage(activity)
        // Robolectric records started activities instead of launching them, so the page is built
        // from the intent startMembershipPage sent.
        val page = Robolectric.buildActivity(ProductActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        awaitMain { Pages.titles(page).size == 4 }
        step("membership page lists ${Pages.titles(page)}")
        // The second value says how to answer: 0 means a kids lock to solve, anything else is the
        // dialog button to press.
        for ((title, button) in listOf("Song pack" to 0, "Everything, monthly" to DialogInterface.BUTTON_NEGATIVE,
            "Game pack" to DialogInterface.BUTTON_NEGATIVE)) {
            Pages.click(page, title)
            ShadowLooper.idleMainLooper()
            step("clicked $title: the dialog says \"${Dialogs.latestMessage()}\"")
            if (button == 0) Dialogs.answerKidsLock(right = true) else Dialogs.press(button)
            // Each purchase attempt shows the progress view; waiting for it to hide keeps the next
            // click from landing while the previous one still runs.
            awaitMain { page.findViewById<View>(KR.id.progress).visibility != View.VISIBLE }
        }
        page.findViewById<View>(KR.id.restore).performClick()
        awaitMain { ShadowToast.getTextOfLatestToast() != null }
        step("restore: ${ShadowToast.getTextOfLatestToast()}")
        for (button in listOf(KR.id.product_differences, KR.id.membership_details)) {
            page.findViewById<View>(button).performClick()
            ShadowLooper.idleMainLooper()
            // Both buttons show a DialogFragment tagged "popup_fragment"; it is dismissed and the
            // looper idled so the next button's lookup finds its own popup.
            val popup = page.supportFragmentManager.findFragmentByTag("popup_fragment") as DialogFragment
            step("${page.resources.getResourceEntryName(button)} opens ${popup.javaClass.simpleName}")
            popup.dismiss()
            ShadowLooper.idleMainLooper()
        }
        val hiddenArea = page.findViewById<View>(KR.id.hidden_area)
        repeat(FragmentAccessor.TAPS_TO_ACCESS) { hiddenArea.performClick() }
        ShadowLooper.idleMainLooper()
        val items = page.findViewById<RecyclerView>(KR.id.nc_item_list)
        // childCount counts laid-out rows, not the adapter's items, so only rows on screen are
        // listed, each as product name and ownership text.
        step("hidden screen lists " + (0 until items.childCount).map {
            items.getChildAt(it).findViewById<TextView>(KR.id.product).text.toString() + ": " +
                items.getChildAt(it).findViewById<TextView>(KR.id.has_product).text
        })
        server.stop()
    }
}
