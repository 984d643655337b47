/*
 * Boots the membership page in a Robolectric test the way a host app does: it initializes SSShared
 * and MembershipManager against the shared server, builds the activity from the membership page
 * intent, and waits until the product list has rows. The titles, click and list helpers then read
 * and drive that list through its view holders and child views. So they only see rows that have
 * been laid out.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.awaitMain
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.sscore.SSShared
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import standin.server.StandInServer

/** Opening a membership page against the stand-in server, as the host does, and reading it. */
object Pages {
    /** One server for a test class: MembershipManager keeps its first init for the process. */
    val server by lazy { StandInServer.start() }

    /**
     * The interactive flag picks the server variant in the Config. Both variants point baseUrl at
     * the server and preLiveUrl at its prelive/ path. SSShared is initialized before
     * MembershipManager.init. The activity is returned only after awaitMain sees at least one
     * title, so callers can read the list at once.
     */
    fun <A : Activity> open(activityClass: Class<A>, interactive: Boolean): A {
        val app = RuntimeEnvironment.getApplication()
        SSShared.initialize(app)
        MembershipManager.init(app, Config(
            if (interactive) Config.Server.Interactive(baseUrl = server.url, preLiveUrl = server.url + "prelive/")
            else Config.Server.Pinkfongtv(baseUrl = server.url, preLiveUrl = server.url + "prelive/")))
        val activity = Robolectric.buildActivity(activityClass, MembershipManager.getMembershipPageIntent(app)).setup().get()
        awaitMain("the product list") { titles(activity).isNotEmpty() }
        return activity
    }

    fun list(activity: Activity): RecyclerView = activity.findViewById(kr.co.sysavan.pinkfongid.membership.R.id.product_list)

    /** The titles the product list shows. */
    fun titles(activity: Activity): List<String> = list(activity).let { list ->
        (0 until (list.adapter?.itemCount ?: 0)).mapNotNull {
            list.findViewHolderForAdapterPosition(it)?.itemView
                ?.findViewById<android.widget.TextView>(kr.co.sysavan.pinkfongid.membership.R.id.product_title)?.text?.toString()
        }
    }

    /**
     * Matches only on the title text of attached children and clicks the whole row. The call to
     * first throws NoSuchElementException when no visible row has that title.
     */
    fun click(activity: Activity, title: String) {
        val list = list(activity)
        (0 until list.childCount).map { list.getChildAt(it) }.first { item ->
            item.findViewById<android.widget.TextView>(kr.co.sysavan.pinkfongid.membership.R.id.product_title).text == title
        }.performClick()
    }

    fun View.tap() = performClick()
}
