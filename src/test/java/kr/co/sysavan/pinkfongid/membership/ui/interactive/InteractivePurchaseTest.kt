/*
 * Walks one product page session through the click paths chosen by each product's purchase status.
 * These are a free buy behind the kids lock followed by the login popup, the dialog for an owned
 * item, and a subscription that asks for sign-in first. Statuses are read from the page's
 * ProductViewModelImpl. Each step relies on the purchases and sign-in left by the step before, so
 * the order of steps matters.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import kr.co.sysavan.Dialogs
import kr.co.sysavan.awaitMain
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.Pages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import standin.billing.StoreBilling

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h768dp")
class InteractivePurchaseTest {
    private val activity = Pages.open(ProductActivity::class.java, interactive = true)
    /**
     * Lazy, so the ViewModelProvider lookup on the activity happens on first use, after Pages.open
     * has returned.
     */
    private val viewModel by lazy { androidx.lifecycle.ViewModelProvider(activity)[ProductViewModelImpl::class.java] }

    /**
     * Throws if the product list has no value yet, or if no product has that title.
     */
    private fun status(title: String) = viewModel.productList.value!!.map { it.product }.first { it.title == title }.purchaseStatus

    /**
     * True only when the latest alert is showing and its title is the kids lock title, so other
     * alert dialogs do not count.
     */
    private fun isKidsLockShown() = ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true &&
        activity.getString(kr.co.sysavan.kidslock.R.string.kids_lock_title) == shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title

    @Test
    fun eachClickGoesTheWayTheProductsStatusSays() {
        // free: bought behind the kids lock; bought signed out, the login popup follows
        StoreBilling.payNextPurchaseForTest()
        Pages.click(activity, "Song pack")
        assertTrue(isKidsLockShown())
        Dialogs.answerKidsLock(right = true)
        // The status is polled because the purchase result arrives later. The isPurchased check
        // and the login popup both follow from that same purchase.
        awaitMain("the purchase") { status("Song pack") == Product.Interactive.UnPurchasableStatus.AlreadyPurchased.value }
        assertEquals(true, viewModel.isPurchased.value)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("popup_fragment") is MembershipLoginPopupDialogFragment)
        // Hides the login popup before the next click on the list.
        viewModel.hideLoginPopup()

        // owned: the unpurchasable dialog, confirmed
        Pages.click(activity, "Song pack")
        // A second click on the owned item shows the already-purchased message, and the negative
        // button dismisses it.
        assertEquals(activity.getString(R.string.already_purchased), Dialogs.latestMessage())
        Dialogs.press(DialogInterface.BUTTON_NEGATIVE)

        // a subscription needs a sign-in: the purchasable dialog, then sign-in, then the purchase
        assertEquals(Product.Interactive.PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.value, status("Everything, monthly"))
        Pages.click(activity, "Everything, monthly")
        assertEquals(activity.getString(R.string.require_login_when_purchase_subs), Dialogs.latestMessage())
        Dialogs.press(DialogInterface.BUTTON_POSITIVE)
        // The positive button launches the sign-in activity for a result. Its intent is then
        // handed back with RESULT_OK and a user ID.
        val signIn = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PinkfongID.SignInActivity::class.java.name, signIn.intent.component!!.className)
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, Intent().putExtra(PinkfongID.EXTRA_USER_ID, "kid@example"))
        // After sign-in, the purchase goes on without another click, which shows up as the kids
        // lock appearing again.
        awaitMain("the purchase after sign-in") { isKidsLockShown() }
        // signed in as another id: the song pack the device bought signed out is someone else's
        assertEquals(Product.Interactive.UnPurchasableStatus.PurchasedNcItemByOtherPidAndRequireLogin.value, status("Song pack"))
        Dialogs.answerKidsLock(right = true) // the store answers unpaid
        PinkfongID.logout()
    }
}
