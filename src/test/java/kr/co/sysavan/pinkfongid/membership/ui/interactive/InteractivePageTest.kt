/*
 * Checks the interactive product page opened by Pages.open. It covers the order of product titles
 * from the server, how notice taps are logged to SSWebLog, rebuilding the page from saved state,
 * and how sign-in results are handled. The notice test rebinds a view holder to another position,
 * to check that an open row does not carry its expanded state to the next notice. The sign-in test
 * replays results for PinkfongID.login through Robolectric's shadow activity and tells the
 * outcomes apart by the toasts shown.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import kr.co.sysavan.awaitMain
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.ui.NoticeListAdapter
import kr.co.sysavan.pinkfongid.membership.ui.Pages
import kr.co.sysavan.pinkfongid.membership.util.RequestCode
import kr.co.sysavan.ssweblog.SSWebLog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h768dp")
class InteractivePageTest {
    private val activity = Pages.open(ProductActivity::class.java, interactive = true)

    @Test
    fun listsTheServersProductsAndReportsOpenedNotices() {
        assertEquals(listOf("Song pack", "Story pack", "Everything, monthly", "Game pack"), Pages.titles(activity))

        val notices = activity.findViewById<RecyclerView>(R.id.notice_list)
        val title = notices.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.notice_title)
        assertEquals("New songs every week", title.text.toString())
        // Counting the events first lets the final assertion look only at events logged by the
        // taps below.
        val logged = SSWebLog.events.size
        title.performClick() // opens
        title.performClick() // closes
        title.performClick() // opens
        // Rebinding the same holder to position 1 mimics recycling. The description must be hidden
        // again, even though the row was left open.
        val holder = notices.findViewHolderForAdapterPosition(0)!!
        (notices.adapter as NoticeListAdapter).onBindViewHolder(holder, 1) // the row shows the next notice
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.notice_description).visibility)
        title.performClick() // opens the next notice
        // Only opening taps are logged. Three taps on notice 11 (open, close, open) give two
        // events, and the tap after rebinding logs 12.
        assertEquals(listOf("11", "11", "12"), SSWebLog.events.drop(logged).filter { it.first == "click_notice" }.map { it.second["notice_id"] })
    }

    @Test
    fun pageRebuiltFromItsSavedStateKeepsOneProductFragmentAndItsPopups() {
        // Both popups are shown before saving so that the saved state holds them.
        activity.showMembershipLoginPopupView(isBenefit = true)
        activity.showProductMembershipPopupView(listOf(ImageUrl(Pages.server.url + "detail.png")))
        ShadowLooper.idleMainLooper()
        // The bundle is filled by the activity's own onSaveInstanceState, called through the
        // instrumentation.
        val saved = Bundle().also { InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, it) }

        // The rebuilt activity gets the same intent and the saved bundle. Restoring it must not
        // add a second ProductFragment.
        val rebuilt = Robolectric.buildActivity(ProductActivity::class.java, activity.intent).setup(saved).get()
        ShadowLooper.idleMainLooper()
        val fragments = rebuilt.supportFragmentManager.fragments
        assertEquals(1, fragments.count { it is ProductFragment })
        // The login popup opened with isBenefit = true is expected to log source_action in_sub.
        // The check reads the last exposed_popup event, which comes from the rebuild.
        assertEquals("in_sub", SSWebLog.events.last { it.first == "exposed_popup" }.second["source_action"])
        val details = fragments.filterIsInstance<MembershipDetailsPopupDialogFragment>().single()
        // The details popup keeps its single image URL across the rebuild, so it shows one child
        // view.
        assertEquals(1, details.requireView().findViewById<ViewGroup>(R.id.detail_images).childCount)
    }

    @Test
    fun signInResultSyncsOnSuccessIsSilentOnCancelAndToastsAnError() {
        // Starts a sign-in, then hands the intent it launched back to the activity with the given
        // result, so the activity's result handling runs.
        fun answerSignIn(resultCode: Int, data: Intent?) {
            activity.findViewById<android.view.View>(R.id.restore) // the page is up
            PinkfongID.login(activity, RequestCode.Login.code)
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)
        }
        val toasts = ShadowToast.shownToastCount()
        answerSignIn(Activity.RESULT_CANCELED, null)
        ShadowLooper.idleMainLooper()
        // A cancelled sign-in must add no toast.
        assertEquals(toasts, ShadowToast.shownToastCount())

        // RESULT_FIRST_USER with EXTRA_ERROR toasts the error text unchanged.
        answerSignIn(Activity.RESULT_FIRST_USER, Intent().putExtra(PinkfongID.EXTRA_ERROR, "The ID is locked"))
        assertEquals("The ID is locked", ShadowToast.getTextOfLatestToast())

        // A successful sign-in stores the user ID and starts a restore. Its success toast comes
        // later, so it is awaited.
        answerSignIn(Activity.RESULT_OK, Intent().putExtra(PinkfongID.EXTRA_USER_ID, "kid@example"))
        awaitMain("the restore") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.membership_restore_success) }
        assertEquals("kid@example", PinkfongID.userID)
        PinkfongID.logout()
    }
}
