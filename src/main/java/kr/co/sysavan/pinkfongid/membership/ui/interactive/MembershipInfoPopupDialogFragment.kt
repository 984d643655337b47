/*
 * Uses the membership theme with no frame, sets the fixed differences image when its view is
 * created, and lets its close button dismiss it.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import kr.co.sysavan.pinkfongid.membership.R

/**
 * The popup that shows how the products differ, closed by its button.
 */
class MembershipInfoPopupDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_FRAME drops the dialog's frame, so the layout draws the whole popup.
        setStyle(STYLE_NO_FRAME, R.style.Membership_AppTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_popup_dialog_single_button_for_interactive, container, false)
        rootView.findViewById<ImageView>(R.id.item_info_popup).setImageResource(R.drawable.popup_product_differences)
        rootView.findViewById<View>(R.id.item_info_close).setOnClickListener { dismiss() }
        // Clears the window's default background, so the transparent parts of the layout stay
        // see-through.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return rootView
    }

    companion object {
        /**
         * Takes no arguments, because everything it shows comes from resources.
         */
        fun createInstance() = MembershipInfoPopupDialogFragment()
    }
}
