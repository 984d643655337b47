/*
 * A frameless dialog fragment. When its view is created, its column gets one ImageView per stored
 * URL, each loaded by Glide with a loading placeholder. createInstance keeps only each image's
 * medium URL.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.ImageUrl

/**
 * The popup with the membership's detail images, one under another, closed by its button. Their
 * URLs are kept in the arguments, so a restored popup has them too.
 */
class MembershipDetailsPopupDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Membership_AppTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_popup_dialog_details_for_interactive, container, false)
        val images = rootView.findViewById<LinearLayout>(R.id.detail_images)
        // Images without a medium URL were dropped in createInstance; an empty list leaves the
        // column empty.
        requireArguments().getStringArrayList("details").orEmpty().forEach { url ->
            val image = ImageView(requireContext()).apply { adjustViewBounds = true }
            // Full width with wrap-content height and adjustViewBounds, so each image's height
            // follows its aspect ratio.
            images.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Glide.with(this) ties the load to the fragment's lifecycle, so the load stops with
            // the fragment.
            Glide.with(this).load(url).placeholder(R.drawable.popup_loading).into(image)
        }
        rootView.findViewById<View>(R.id.item_info_close).setOnClickListener { dismiss() }
        // A transparent window background, so only the layout's own shape shows around the images.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return rootView
    }

    companion object {
        fun createInstance(details: List<ImageUrl>) = MembershipDetailsPopupDialogFragment().apply {
            arguments = Bundle().apply { putStringArrayList("details", ArrayList(details.mapNotNull { it.medium })) }
        }
    }
}
