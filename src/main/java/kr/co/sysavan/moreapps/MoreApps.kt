/*
 * Builds a MoreAppsView for the given URL, wraps the host's close handler so the view is dismissed
 * first, adds it full size to the activity's content view and focuses it.
 */
package kr.co.sysavan.moreapps

import android.app.Activity
import android.view.ViewGroup
import kr.co.sysavan.sscore.SSLogger

object MoreApps {
    val logger = SSLogger(MoreApps::class)

    /**
     * Puts a MoreAppsView over the activity's content. It is taken away on close before
     * onCloseMoreAppsHandler hears of it.
     */
    @JvmStatic
    fun showMoreAppsView(
        activity: Activity,
        url: String = "https://moreapps.example/",
        showKidsLockDelegate: MoreAppsView.ShowKidsLockDelegate? = null,
        onCloseMoreAppsHandler: MoreAppsView.OnCloseMoreAppsHandler? = null,
    ): MoreAppsView {
        val view = MoreAppsView(activity).apply {
            startUrl = url
            this.showKidsLockDelegate = showKidsLockDelegate
            // The wrapper dismisses even when the host passes no handler, so the view still goes
            // away on close.
            this.onCloseMoreAppsHandler = MoreAppsView.OnCloseMoreAppsHandler { view, nextAction ->
                view.dismiss()
                onCloseMoreAppsHandler?.onCloseMoreApps(view, nextAction)
            }
        }
        // Added as the last child, so it draws above everything already in the content view.
        activity.findViewById<ViewGroup>(android.R.id.content).addView(
            view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        view.requestFocus()
        return view
    }
}
