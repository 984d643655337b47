/*
 * Drives the hidden screen of the interactive product page end to end. It covers a paid purchase
 * behind the kids lock, the tap count that opens the hidden fragment, its per-item ownership list,
 * and copying the token. It then deletes a purchase, flips the pre-live switch and leaves while a
 * token is requested. Purchases, list contents and refreshes are polled with awaitMain rather than
 * read at once, because they only show up after the triggering call returns.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.Dialogs
import kr.co.sysavan.awaitMain
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.source.remote.Api
import kr.co.sysavan.pinkfongid.membership.ui.FragmentAccessor
import kr.co.sysavan.pinkfongid.membership.ui.Pages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import standin.billing.StoreBilling

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h768dp")
class HiddenScreenTest {
    private val activity = Pages.open(ProductActivity::class.java, interactive = true)

    /**
     * Reads the hidden screen's list as item id to status text, with one entry per attached child.
     * If two rows share an id, the later row's status wins.
     */
    private fun ncItems(): Map<String, String> {
        val list = activity.findViewById<RecyclerView>(R.id.nc_item_list)
        return (0 until list.childCount).map { list.getChildAt(it) }.associate {
            it.findViewById<TextView>(R.id.product).text.toString() to it.findViewById<TextView>(R.id.has_product).text.toString()
        }
    }

    @Test
    fun reachedByTappingTheHiddenAreaAndItsDeleteRefreshesTheList() {
        StoreBilling.payNextPurchaseForTest()
        Pages.click(activity, "Story pack")
        Dialogs.answerKidsLock(right = true)
        awaitMain("the purchase") { StoreBilling.queryPurchases("google_play").isNotEmpty() }

        val hiddenArea = activity.findViewById<View>(R.id.hidden_area)
        // Clicking one fewer time than FragmentAccessor.TAPS_TO_ACCESS must not open the hidden
        // fragment. Idling the main looper lets any pending fragment transaction run before the
        // null check.
        repeat(FragmentAccessor.TAPS_TO_ACCESS - 1) { hiddenArea.performClick() }
        ShadowLooper.idleMainLooper()
        assertNull(activity.supportFragmentManager.findFragmentByTag("hidden_fragment"))
        // With TAPS_TO_ACCESS equal to N, the repeat gives N - 1 clicks and this click makes N,
        // which opens the fragment.
        hiddenArea.performClick()
        ShadowLooper.idleMainLooper()
        // Only the story pack was bought. Its row must reach the owned status text, while the song
        // pack row keeps the text for an unbought item.
        awaitMain("the owned story pack") { ncItems()["kr.co.sysavan.item.stories"] == "소유됨" }
        assertEquals("구매안됨", ncItems()["kr.co.sysavan.item.songs"])

        activity.findViewById<View>(R.id.rg_token).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Tapping the token row puts a clip on the clipboard. The check is on the clip's label,
        // not on the token value.
        assertEquals("rg_token", clipboard.primaryClip!!.description.label)

        // Clicking the story pack row and confirming with the positive button deletes that
        // purchase. The list must then show the unbought text, and the store must report no
        // purchases.
        val list = activity.findViewById<RecyclerView>(R.id.nc_item_list)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.product).text == "kr.co.sysavan.item.stories" }.performClick()
        Dialogs.press(DialogInterface.BUTTON_POSITIVE)
        awaitMain("the refreshed list") { ncItems()["kr.co.sysavan.item.stories"] == "구매안됨" }
        assertTrue(StoreBilling.queryPurchases("google_play").isEmpty())

        // Toggling the switch sets the global Api.isPreLive flag, which later tests in the same
        // process would see.
        activity.findViewById<SwitchCompat>(R.id.pre_live_switch).performClick()
        assertTrue(Api.isPreLive)

        activity.findViewById<View>(R.id.access_token).performClick()
        activity.supportFragmentManager.popBackStackImmediate() // leaves before the token arrives
        ShadowLooper.idleMainLooper()
        // The assertion holds both when the fragment is gone and when it is no longer attached,
        // since either gives a null context.
        assertNull(activity.supportFragmentManager.findFragmentByTag("hidden_fragment")?.context)
    }
}
