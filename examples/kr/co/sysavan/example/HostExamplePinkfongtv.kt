/*
 * Opens the membership product page for the second server type on its own: a game activity is set
 * up, SSShared and MembershipManager initialised against the server from StandInServer.start, and
 * the page built from the intent startMembershipPage sent. A purchase is tried through the kids
 * lock, the terms link is opened, and more apps is shown from MembershipManager and closed with
 * the membership action to see which activity that starts.
 */
package kr.co.sysavan.example

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import kr.co.sysavan.Dialogs
import kr.co.sysavan.MoreAppsPage
import kr.co.sysavan.awaitMain
import kr.co.sysavan.moreapps.MoreAppsView
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.ui.CustomTabWebActivity
import kr.co.sysavan.pinkfongid.membership.ui.Pages
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity
import kr.co.sysavan.sscore.SSShared
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.shadows.ShadowLooper
import standin.server.StandInServer

/**
 * The example host built for the Pinkfong TV membership page (MembershipManager keeps one config
 * for the process, so this build runs apart from HostExample).
 */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(qualifiers = "w1024dp-h768dp")
class HostExamplePinkfongtv {
    private fun step(text: String) = println("[host ptv] $text")

    @Test
    fun run() {
        val game = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        SSShared.initialize(game.application)
        val server = StandInServer.start()
        MembershipManager.init(game, Config(Config.Server.Pinkfongtv(baseUrl = server.url, preLiveUrl = server.url + "prelive/")))

        MembershipManager.startMembershipPage(game)
        val page = Robolectric.buildActivity(ProductActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        awaitMain { Pages.titles(page).isNotEmpty() }
        step("pinkfongtv page lists ${Pages.titles(page)}")
        // Clicking the product brings up the kids lock; only the right answer lets the purchase go
        // on to the store.
        Pages.click(page, "Pinkfong TV")
        step("clicked Pinkfong TV: \"${Dialogs.latestMessage()}\"; answering")
        Dialogs.answerKidsLock(right = true)
        awaitMain { page.findViewById<View>(R.id.progress).visibility != View.VISIBLE }
        step("the store answered unpaid: nothing bought")
        // The terms link is gated by a kids lock too; the URL it opens travels as the EXTRA_URL
        // extra of the started intent.
        page.findViewById<View>(R.id.tos).performClick()
        Dialogs.answerKidsLock(right = true)
        step("terms link opened ${shadowOf(page).nextStartedActivity.getStringExtra(CustomTabWebActivity.EXTRA_URL)}")

        MembershipManager.showMoreApps(game) { step("more apps closed to the game") }
        val content = game.findViewById<ViewGroup>(android.R.id.content)
        ShadowLooper.idleMainLooper()
        // The newest overlay is the last child of the content view, so this is the more-apps view
        // just added.
        MoreAppsPage.call(content.getChildAt(content.childCount - 1) as MoreAppsView, "closePage", "membership")
        // Printing the started activity shows where the membership action led.
        step("more apps closed with the membership action: opened ${shadowOf(game).nextStartedActivity.component?.shortClassName}")
        server.stop()
    }
}
