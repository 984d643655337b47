/*
 * Shows a dialog explaining why a product cannot be bought, with the message picked from the
 * product's current state. show sends each product to handlePtv or handleInteractive by its
 * subtype. Each of those walks an ordered list of state checks, and the first check that is true
 * picks one create method. Each create method builds a dialog that cannot be cancelled and reports
 * the user's button through params.callback before dismissing. The object keeps no state between
 * calls, so everything a dialog needs arrives in Params.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

/**
 * A stateless singleton, so concurrent or repeated calls to show never share data except through
 * the Params each one receives.
 */
object UnPurchasableDialogFactory : DialogFactory<UnPurchasableDialogFactory.Params> {

    /**
     * The value handed to the callback. Confirm is sent for both the confirm and the cancel
     * buttons, and Login only for a login button.
     */
    enum class Case {
        Confirm,
        Login
    }

    /**
     * Bundles the context used to build the dialog, the product whose state is examined, and the
     * callback invoked when the user presses a button.
     */
    data class Params(
        val context: Context,
        val product: Product,
        val callback: (case: Case) -> Unit
    ) : DialogFactory.Params

    override fun show(params: Params) {
        // Only the Ptv and Interactive subtypes produce any UI. For any other Product subtype
        // nothing is shown and the callback is never called, so callers waiting on it get no
        // answer.
        when (params.product) {
            is Product.Ptv -> {
                handlePtv(params)
            }
            is Product.Interactive -> {
                handleInteractive(params)
            }
            else -> {
                // Do nothing
            }
        }
    }

    private fun handlePtv(params: Params) {
        // Fails with IllegalArgumentException for a non-Ptv product. show only calls this after
        // the same type check, so it holds on that path.
        require(params.product is Product.Ptv)
        params.product.let { product ->
            product.debugForPopup(params.context)
            // The first true branch wins, so order decides priority. For example, a product that
            // is on scheduled sale and also already subscribed shows the scheduled-sale message.
            // There is no else branch, so if every check is false no dialog appears and the
            // callback never fires.
            when {
                product.isScheduledSale() -> createScheduledSaleDialog(params)
                product.isReadyForDownUpGrade() -> createReadyForDownUpGradeDialog(params)
                product.isReadyForDownUpGradeFromOtherStore() -> createReadyForDownUpGradeOtherStoreDialog(
                    params
                )
                product.isSubscribedFromOtherStores() -> createCommonSubscribedDialog(params)
                product.isNotSupportedCountry() -> createNotSupportedCountry(params)

                product.isSubscribedSubsTotalByOtherPidAndRequireLogin() -> createSubscribedSubsByOtherPidAndRequireLogin(
                    params
                )
                product.isSubscribedTotalSubsByOtherPid() -> createSubscribedSubsByOtherPid(params)

                // 동화 전체구독
                product.isSubscribedPtvSubsByOtherPidAndRequireLogin() -> createSubscribedPtvSubsByOtherPidAndRequireLogin(
                    params
                )
                product.isSubscribedPtvSubsByOtherPid() -> createPurchasedItemByOtherPidAndRequireLogin(
                    params
                )

                // The plain already-subscribed case is checked last, so every more specific
                // cross-account or login state above takes precedence over it.
                product.isAlreadySubsSubscribed() -> createCommonSubscribedDialog(params)
            }
        }

    }

    private fun handleInteractive(params: Params) {
        require(params.product is Product.Interactive)
        params.product.run {
            // Passes the subscription, binding and owner flags along with the context, unlike the
            // Ptv path, which passes only the context.
            debugForPopup(
                params.context,
                params.product.isSubscribed,
                params.product.isBindingTotalSubsByOtherId(),
                params.product.isBindingTotalSubsByCurrentId(),
                params.product.hasOwnerUID
            )
            // The priority differs from the Ptv path: store and subscription conflicts come first
            // and shadow the scheduled-sale check. Other-store readiness also gets the common
            // subscribed message here rather than its own dialog.
            when {
                isSubscribedFromOtherStores() -> createCommonSubscribedDialog(params)
                isAlreadySubscribed() -> createCommonSubscribedDialog(params)
                isReadyForDownUpGradeFromOtherStore() -> createCommonSubscribedDialog(params)

                isScheduledSale() -> createScheduledSaleDialog(params)
                isReadyForDownUpGrade() -> createReadyForDownUpGradeDialog(params)
                isNotSupportedCountry() -> createNotSupportedCountry(params)

                // 구독
                isSubscribedTotalSubsByOtherPid() -> createSubscribedSubsByOtherPid(params)
                isSubscribedSubsTotalByCurrentPidAndRequireLogin() -> createSubscribedSubsByCurrentPidAndRequireLogin(
                    params
                )
                isSubscribedSubsTotalByOtherPidAndRequireLogin() -> createSubscribedSubsByOtherPidAndRequireLogin(
                    params
                )

                // 개별구매
                isPurchasedNcItemByOtherPidAndRequireLogin() -> createPurchasedItemByOtherPidAndRequireLogin(
                    params
                )
                // Only reached when none of the subscription and login checks above matched, so a
                // purchased item bound to another account shows the login-related message rather
                // than this one.
                isAlreadyPurchased() -> createAlreadyPurchased(params)

                // Unlike the other branches, this one shows no dialog. It delegates to the
                // activity's login popup.
                isSubscribedSubsRequireLogin() -> createSubscribedSubsRequireLogin(params)
                isUnSubscribedSubsRequireLogin() -> createUnSubscribedRequireLogin(params)
                else -> toast(
                    params.context,
                    if (MembershipManager.isTest) {
                        "구매불가 Dialog error state : ${this.status}"
                    } else {
                        // When no state matches, a toast is shown instead of a dialog and the
                        // callback is not called. In test mode the toast carries the raw status
                        // for diagnosis; otherwise it shows the localized unavailable message.
                        getString(params.context, R.string.membership_item_unavailable)
                    }
                )
            }
        }
    }

    /**
     * The shared single-button template used by several states. The other single-button create
     * methods below differ from it only in their message resource.
     */
    private fun createCommonSubscribedDialog(params: Params) {
        val dialog = params.context.let {
            // Because the dialog cannot be cancelled, back presses and outside taps do not close
            // it, so the button is the only way out and the callback runs whenever the dialog is
            // closed.
            AlertDialog.Builder(it)
                .setMessage(R.string.common_subscribed_text)
                .setNegativeButton(R.string.membership_confirm) { dialog, id ->
                    params.callback(Case.Confirm)
                    // Dismissal follows the callback, so the callback runs while the dialog is
                    // still on screen.
                    dialog.dismiss()
                }
                .setCancelable(false)
                .create()
        }
        // The dialog is only displayed here; the builder chain above just constructs it.
        dialog.showAndHideSystemUI()
    }

    private fun createScheduledSaleDialog(params: Params) {
        val dialog = params.context.let {
            AlertDialog.Builder(it)
                .setMessage(R.string.scheduled_for_sale)
                .setNegativeButton(R.string.membership_confirm) { dialog, id ->
                    params.callback(Case.Confirm)
                    dialog.dismiss()
                }
                .setCancelable(false)
                .create()
        }
        dialog.showAndHideSystemUI()
    }

    private fun createReadyForDownUpGradeDialog(params: Params) {
        val dialog = params.context.let {
            AlertDialog.Builder(it)
                .setMessage(R.string.ready_for_down_up_grade)
                .setNegativeButton(R.string.membership_confirm) { dialog, id ->
                    params.callback(Case.Confirm)
                    dialog.dismiss()
                }
                .setCancelable(false)
                .create()
        }
        dialog.showAndHideSystemUI()
    }

    private fun createReadyForDownUpGradeOtherStoreDialog(params: Params) {
        val dialog = params.context.let {
            AlertDialog.Builder(it)
                .setMessage(R.string.ready_for_down_up_grade_other_store)
                .setNegativeButton(R.string.membership_confirm) { dialog, id ->
                    params.callback(Case.Confirm)
                    dialog.dismiss()
                }
                .setCancelable(false)
                .create()
        }
        dialog.showAndHideSystemUI()
    }

    private fun createNotSupportedCountry(params: Params) {
        val dialog = params.context.let {
            AlertDialog.Builder(it)
                .setMessage(R.string.not_supported_country)
                .setNegativeButton(R.string.membership_confirm) { dialog, id ->
                    params.callback(Case.Confirm)
                    dialog.dismiss()
                }
                .setCancelable(false)
                .create()
        }
        dialog.showAndHideSystemUI()
    }

    private fun createSubscribedSubsByOtherPid(params: Params) {
        val dialog = params.context.let {
            AlertDialog.Builder(it)
                .setMessage(R.string.subscribed_subs_by_other_pid)
                .setNegativeButton(R.string.membership_confirm) { dialog, id ->
                    params.callback(Case.Confirm)
                    dialog.dismiss()
                }
                .setCancelable(false)
                .create()
        }
        dialog.showAndHideSystemUI()
    }

    /**
     * A two-button variant: the negative cancel button reports Confirm and the positive button
     * reports Login, so the caller can start a login flow.
     */
    private fun createSubscribedSubsByCurrentPidAndRequireLogin(params: Params) {
        val dialog = params.context.let {
            AlertDialog.Builder(it)
                .setMessage(R.string.subscribed_subs_by_current_pid_and_require_login)
                .setNegativeButton(R.string.membership_cancel) { dialog, id ->
                    params.callback(Case.Confirm)
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.membership_do_login) { dialog, id ->
                    params.callback(Case.Login)
                    dialog.dismiss()
                }
                .setCancelable(false)
                .create()
        }
        dialog.showAndHideSystemUI()
    }

    private fun createSubscribedSubsByOtherPidAndRequireLogin(params: Params) {
        val dialog = params.context.let {
            AlertDialog.Builder(it)
                .setMessage(R.string.subscribed_subs_by_other_pid_and_require_login)
                .setNegativeButton(R.string.membership_cancel) { dialog, id ->
                    params.callback(Case.Confirm)
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.membership_do_login) { dialog, id ->
                    params.callback(Case.Login)
                    dialog.dismiss()
                }
                .setCancelable(false)
                .create()
        }
        dialog.showAndHideSystemUI()
    }

    /**
     * Despite requiring login, this dialog offers only a confirm button, so it can never report
     * Login. Both the Ptv and Interactive paths route here.
     */
    private fun createPurchasedItemByOtherPidAndRequireLogin(params: Params) {
        val dialog = params.context.let {
            AlertDialog.Builder(it)
                .setMessage(R.string.purchased_nc_item_by_other_pid_and_require_login)
                .setNegativeButton(R.string.membership_confirm) { dialog, id ->
                    params.callback(Case.Confirm)
                    dialog.dismiss()
                }
                .setCancelable(false)
                .create()
        }
        dialog.showAndHideSystemUI()
    }

    private fun createAlreadyPurchased(params: Params) {
        val dialog = params.context.let {
            AlertDialog.Builder(it)
                .setMessage(R.string.already_purchased)
                .setNegativeButton(R.string.membership_confirm) { dialog, id ->
                    params.callback(Case.Confirm)
                    dialog.dismiss()
                }
                .setCancelable(false)
                .create()
        }
        dialog.showAndHideSystemUI()
    }

    /**
     * Used only by the Ptv path for the story-subscription case, with cancel and login buttons
     * like the other two-button dialogs.
     */
    private fun createSubscribedPtvSubsByOtherPidAndRequireLogin(params: Params) {
        val dialog = params.context.let {
            AlertDialog.Builder(it)
                .setMessage(R.string.subscrbied_ptv_subs_by_other_pid_and_require_login)
                .setNegativeButton(R.string.membership_cancel) { dialog, id ->
                    params.callback(Case.Confirm)
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.membership_do_login) { dialog, id ->
                    params.callback(Case.Login)
                    dialog.dismiss()
                }
                .setCancelable(false)
                .create()
        }
        dialog.showAndHideSystemUI()
    }

    @Suppress("unused")
    private fun createSubscribedTotalSubsByCurrentPid(params: Params) {
        val dialog = params.context.let {
            AlertDialog.Builder(it)
                .setMessage(R.string.subscribed_total_subs_by_current_pid)
                .setNegativeButton(R.string.membership_confirm) { dialog, id ->
                    params.callback(Case.Confirm)
                    dialog.dismiss()
                }
                .setCancelable(false)
                .create()
        }
        dialog.showAndHideSystemUI()
    }

    /**
     * Reached from the Interactive path when the product is unsubscribed and login is needed.
     * Cancel reports Confirm and login reports Login.
     */
    private fun createUnSubscribedRequireLogin(params: Params) {
        val dialog = params.context.let {
            AlertDialog.Builder(it)
                .setMessage(R.string.unsubscribed_subs_by_other_pid_and_require_login)
                .setNegativeButton(R.string.membership_cancel) { dialog, id ->
                    params.callback(Case.Confirm)
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.membership_do_login) { dialog, id ->
                    params.callback(Case.Login)
                    dialog.dismiss()
                }
                .setCancelable(false)
                .create()
        }
        dialog.showAndHideSystemUI()
    }

    /**
     * Requires the context to be a ProductActivity, or the cast throws ClassCastException. No
     * AlertDialog is built and params.callback is never invoked, so the login popup owns the
     * outcome.
     */
    private fun createSubscribedSubsRequireLogin(params: Params) {
        val activity = params.context
        (activity as ProductActivity).showMembershipLoginPopupView(isBenefit = true)
    }
}
