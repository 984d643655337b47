/*
 * Shows a frameless login prompt as a picture with two buttons, and shares the host activity's
 * product view model. createInstance stores the flag in the arguments. onCreateView wires the
 * buttons. onViewCreated logs that the popup was shown and loads the picture. The left button only
 * hides the popup. The right button logs the click, starts login, then hides and dismisses.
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
import androidx.fragment.app.activityViewModels

import com.bumptech.glide.Glide

import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.util.RequestCode
import kr.co.sysavan.ssweblog.SSWebLog

/**
 * isBenefit picks which popup image is loaded and sets the "source_action" value ("in_sub" or
 * "aft_pay") in both logged events. It is kept in the arguments, so a restored popup has it too.
 */
class MembershipLoginPopupDialogFragment : DialogFragment() {

    /**
     * Read from the arguments on every access. requireArguments throws if the fragment was built
     * without createInstance, because there would then be no arguments bundle.
     */
    private val isBenefit: Boolean
        get() = requireArguments().getBoolean("is_benefit")

    /**
     * activityViewModels is scoped to the host activity, so hideLoginPopup, login and the logged
     * state act on the same instance the activity uses.
     */
    private val viewModel by activityViewModels<ProductViewModelImpl>()

    private lateinit var popupView: ImageView
    private lateinit var buttonLeft: View
    private lateinit var buttonRight: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no frame, the layout and its theme draw the whole popup, with no dialog border or
        // title.
        setStyle(STYLE_NO_FRAME, R.style.Membership_AppTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_popup_dialog_double_button_for_interactive, container, false)

        popupView = rootView.findViewById(R.id.item_info_popup)
        buttonLeft = rootView.findViewById(R.id.item_info_button_1)
        buttonRight = rootView.findViewById(R.id.item_info_button_2)

        // Cancel path: nothing is logged and login is not started.
        buttonLeft.setOnClickListener {
            viewModel.hideLoginPopup()
            dismiss()
        }

        // The event is logged before login, so purchased and subscribed show the state at the
        // moment of the click. Login is then started on the activity with RequestCode.Login's
        // code, and the popup is hidden and dismissed afterwards.
        buttonRight.setOnClickListener {
            SSWebLog.logEvent(
                "click_btn",
                "signin" to PinkfongID.userID,
                "purchased" to viewModel.isPurchased.value,
                "subscribed" to viewModel.isSubscribed.value,
                "btn" to "mem_sig_pop_ok",
                "source_action" to if (isBenefit) "in_sub" else "aft_pay"
            )
            viewModel.login(requireActivity(), RequestCode.Login.code)
            viewModel.hideLoginPopup()
            dismiss()
        }

        // The dialog is null when the fragment is not shown as a dialog, so this line then does
        // nothing. Otherwise the transparent window lets the picture's own edges show.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        SSWebLog.logEvent(
            "exposed_popup",
            "signin" to PinkfongID.userID,
            "purchased" to viewModel.isPurchased.value,
            "subscribed" to viewModel.isSubscribed.value,
            "popup" to "mem_sig_pop",
            "source_action" to if (isBenefit) "in_sub" else "aft_pay"
        )


        // Gives null when loginPopups has no value yet or the chosen entry has no medium URL.
        val imageUrl = if (isBenefit) {
            viewModel.loginPopups.value?.loginImageUrl?.medium
        } else {
            viewModel.loginPopups.value?.buyImageUrl?.medium
        }

        // With a null URL no request is made, and popupView keeps whatever the layout gives it.
        // Otherwise the placeholder shows while loading and the benefit drawable replaces it if
        // loading fails.
        imageUrl?.let { url ->
            Glide.with(requireActivity())
                .load(url)
                .placeholder(R.drawable.popup_loading)
                .error(R.drawable.popup_benefit_for_membership)
                .into(popupView)
        }
    }

    companion object {
        /**
         * The default of false selects the buy picture and "aft_pay".
         */
        fun createInstance(isBenefit: Boolean = false): MembershipLoginPopupDialogFragment {
            return MembershipLoginPopupDialogFragment().apply {
                arguments = Bundle().apply { putBoolean("is_benefit", isBenefit) }
            }
        }
    }
}
