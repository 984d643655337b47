/*
 * Covers the product page built with interactive = false. It checks the product titles and that
 * both a purchase and the privacy link go ahead only after a right kids lock answer. A wrong
 * answer is checked by what did not happen: no store purchase and no started activity. A right
 * answer is checked by the purchase, or by the web activity it starts, and the back button must
 * finish the activity.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.view.View
import kr.co.sysavan.Dialogs
import kr.co.sysavan.awaitMain
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.CustomTabWebActivity
import kr.co.sysavan.pinkfongid.membership.ui.Pages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import standin.billing.StoreBilling

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h768dp")
class PinkfongtvPageTest {
    private val activity = Pages.open(ProductActivity::class.java, interactive = false)

    @Test
    fun listsThePtvProductsAndBuysOnlyBehindTheKidsLock() {
        assertEquals(listOf("Pinkfong TV", "Pinkfong TV and everything"), Pages.titles(activity))
        // The store is set to pay the next purchase, yet the wrong answer below must stop the
        // purchase before it reaches the store.
        StoreBilling.payNextPurchaseForTest()
        Pages.click(activity, "Pinkfong TV")
        Dialogs.answerKidsLock(right = false)
        assertTrue(StoreBilling.queryPurchases("google_play").isEmpty())

        Pages.click(activity, "Pinkfong TV")
        Dialogs.answerKidsLock(right = true)
        // Exactly one purchase shows that the second click went through once.
        awaitMain("the purchase") { StoreBilling.queryPurchases("google_play").size == 1 }
        val viewModel = androidx.lifecycle.ViewModelProvider(activity)[ProductViewModelImpl::class.java]
        // Polls the first product's status until the page has reloaded it as subscribed.
        awaitMain("the refreshed page") {
            viewModel.productList.value!!.first().product.purchaseStatus == Product.Ptv.UnPurchasableStatus.AlreadySubsSubscribed.value
        }
    }

    @Test
    fun linksOpenOnlyBehindTheKidsLockAndBackFinishes() {
        activity.findViewById<View>(R.id.privacy_tos).performClick()
        Dialogs.answerKidsLock(right = false)
        // A wrong answer must start no activity.
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.findViewById<View>(R.id.privacy_tos).performClick()
        Dialogs.answerKidsLock(right = true)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(CustomTabWebActivity::class.java.name, opened.component!!.className)
        // The URL passed in the extra is the string resource, unchanged.
        assertEquals(activity.getString(R.string.privacy_tos_url), opened.getStringExtra(CustomTabWebActivity.EXTRA_URL))

        activity.findViewById<View>(R.id.back).performClick()
        // Idling lets the back handling run before isFinishing is read.
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }
}
