/*
 * Inflates moreapps_view, optionally adds it to the parent, and looks up each child view once by
 * id when the binding is built. The layout's root must be a LinearLayout or the cast in inflate
 * fails.
 */
package kr.co.sysavan.moreapps.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import kr.co.sysavan.moreapps.R
import wendu.dsbridge.clone.DWebView

/**
 * View binding for res/layout/moreapps_view.xml, written by hand since no Gradle makes it here.
 */
class MoreappsViewBinding private constructor(val root: LinearLayout) {
    /**
     * A missing id makes findViewById return null into a non-null property, which throws while the
     * binding is built.
     */
    val toolbarLayout: LinearLayout = root.findViewById(R.id.toolbar_layout)
    val close: Button = root.findViewById(R.id.close)
    val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)
    val dwebview: DWebView = root.findViewById(R.id.dwebview)
    val networkErrorLayout: View = root.findViewById(R.id.network_error_layout)
    val retry: Button = root.findViewById(R.id.retry)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): MoreappsViewBinding {
            // Inflated with attachToRoot false so the returned view is the layout's own root, not
            // the parent; attaching is then done by hand.
            val root = inflater.inflate(R.layout.moreapps_view, parent, false)
            if (attachToParent) {
                parent?.addView(root)
            }
            return MoreappsViewBinding(root as LinearLayout)
        }
    }
}
