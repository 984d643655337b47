/*
 * Shows a confirmation dialog before a purchase, chosen from the product's purchase state. show
 * dispatches on the product subtype to handlePtv or handleInteractive. Each tests state predicates
 * in a fixed order and builds the first matching AlertDialog; if none matches, only a toast
 * appears. Every dialog is non-cancelable and reports the user's choice through Params.callback as
 * a ReturnData, which carries the product whenever the choice is Purchase or LoginWhenPurchase.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

object PurchasableDialogFactory : DialogFactory<PurchasableDialogFactory.Params> {

    /**
     * Bundles what each dialog needs; callback is invoked once per button press, and not at all
     * when a toast is shown instead of a dialog.
     */
    data class Params(
        val context: Context,
        val product: Product,
        val callback: (ReturnData) -> Unit
    ) : DialogFactory.Params

    /**
     * The user's choice: Cancel comes from the negative button, while Purchase or
     * LoginWhenPurchase comes from the positive button, depending on which dialog was shown.
     */
    enum class Case {
        Cancel,
        Purchase,
        LoginWhenPurchase
    }

    /**
     * product stays null for Cancel and is the Params product for the other two cases, so read it
     * only after checking case.
     */
    data class ReturnData(
        val case: Case,
        val product: Product? = null
    )

    /**
     * A product that is neither Ptv nor Interactive matches no branch, so nothing is shown and the
     * callback never fires.
     */
    override fun show(params: Params) {
        when (params.product) {
            is Product.Ptv -> {
                handlePtv(params)
            }
            is Product.Interactive -> {
                handleInteractive(params)
            }
        }
    }

    private fun handlePtv(params: Params) {
        // Throws IllegalArgumentException for any other product type, and smart-casts
        // params.product so the Ptv members below resolve.
        require(params.product is Product.Ptv)
        // Inside apply, the unqualified predicates and purchaseStatus belong to the product. The
        // when takes the first true branch, so order sets priority: a product that is both in a
        // different market and requires login gets the duplicate-subscription dialog, never the
        // login one.
        params.product.apply {
            debugForPopup(params.context)
            when {
                // Different-market products get the same duplicate-subscription dialog as
                // multi-subscribed ones.
                isDifferentMarket() -> {
                    createMultiSubscribedDialog(params)
                }
                isMultiSubscribe() -> {
                    createMultiSubscribedDialog(params)
                }
                isRequireLoginWhenPurchaseSubs() -> {
                    createRequireLoginWhenPurchaseSubsDialog(params)
                }
                isSubscribedTotalSubsByCurrentPidButCanPurchase() -> {
                    createSubscribedSubsButCanPurchaseDialog(params)
                }
                else -> {
                    // No dialog and no callback here: in test mode the toast shows purchaseStatus
                    // for debugging, otherwise the localized unavailable message.
                    toast(
                        params.context,
                        if (MembershipManager.isTest) "구매가능 Dialog error state : $purchaseStatus Invalid product type!" else getString(
                            params.context,
                            R.string.membership_item_unavailable
                        )
                    )
                }
            }
        }
    }

    private fun handleInteractive(params: Params) {
        require(params.product is Product.Interactive)
        params.product.apply {
            // Passes the subscription, binding and owner flags so the debug output also covers the
            // extra state an Interactive product carries.
            debugForPopup(
                params.context,
                params.product.isSubscribed,
                params.product.isBindingTotalSubsByOtherId(),
                params.product.isBindingTotalSubsByCurrentId(),
                params.product.hasOwnerUID
            )
            when {
                isDifferentMarket() -> {
                    // isNcItem is tested before isTotalSubs, so an item for which both are true
                    // gets the can-purchase dialog; if neither is true the toast below is shown
                    // and no callback fires.
                    if (isNcItem()) {
                        createSubscribedSubsButCanPurchaseDialog(params)
                    } else if (isTotalSubs()) {
                        createMultiSubscribedDialog(params)
                    } else {
                        toast(
                            params.context,
                            if (MembershipManager.isTest) "구매가능 Dialog error state : $purchaseStatus Invalid product type!" else getString(
                                params.context,
                                R.string.membership_item_unavailable
                            )
                        )
                    }
                }
                // The remaining predicates only run when the product is not in a different market,
                // and they run in order; for example, a product that is multi-subscribed and also
                // requires login reaches only the duplicate-subscription dialog.
                isMultiSubscribe() -> {
                    createMultiSubscribedDialog(params)
                }
                isSubscribedTotalSubsButCanPurchase() -> {
                    createSubscribedSubsButCanPurchaseDialog(params)
                }
                isSubscribedTotalSubsByOtherPidButCanPurchase() -> {
                    createSubscribedSubsByOtherPidButCanPurchaseDialog(params)
                }
                isRequireLoginWhenPurchaseSubs() -> {
                    createRequireLoginWhenPurchaseSubsDialog(params)
                }
                // Both login branches answer LoginWhenPurchase from the positive button rather
                // than Purchase.
                isUnSubscribedSubsRequireLogin() -> {
                    createUnSubscribedRequireLogin(params)
                }
                isPurchasedNcItemByOtherPidButCanPurchase() -> {
                    createPurchasedNcItemByOtherPidButCanPurchase(params)
                }
                else -> {
                    // Unlike the Ptv fallback, the test-mode text here leaves out the product-type
                    // note; as there, no callback fires.
                    toast(
                        params.context,
                        if (MembershipManager.isTest) "구매가능 Dialog error state : $purchaseStatus" else getString(
                            params.context,
                            R.string.membership_item_unavailable
                        )
                    )
                }
            }
        }
    }

    private fun createDifferentMarketDialog(params: Params) {
        val alertDialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.different_market)
            .setNegativeButton(R.string.membership_cancel_purchase) { dialog, _ ->
                params.callback.invoke(ReturnData(Case.Cancel))
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { dialog, _ ->
                params.callback.invoke(ReturnData(Case.Purchase, params.product))
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
        alertDialog.showAndHideSystemUI()
    }

    private fun createMultiSubscribedDialog(params: Params) {
        // Each create function follows one pattern: a message, a negative button reporting Cancel,
        // and a positive button reporting the dialog's case, with the callback invoked before
        // dismiss. setCancelable(false) blocks back-press and outside-touch dismissal, so the user
        // has to pick a button.
        val alertDialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.duplicate_subscribe)
            .setNegativeButton(R.string.membership_cancel_purchase) { dialog, _ ->
                params.callback.invoke(ReturnData(Case.Cancel))
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { dialog, _ ->
                params.callback.invoke(ReturnData(Case.Purchase, params.product))
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
        alertDialog.showAndHideSystemUI()
    }

    /**
     * The negative label here is plain cancel rather than cancel-purchase; the reported Case is
     * still Cancel.
     */
    private fun createSubscribedSubsButCanPurchaseDialog(params: Params) {
        val alertDialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.subscribed_subs_but_can_purchase)
            .setNegativeButton(R.string.membership_cancel) { dialog, _ ->
                params.callback.invoke(ReturnData(Case.Cancel))
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { dialog, _ ->
                params.callback.invoke(ReturnData(Case.Purchase, params.product))
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
        alertDialog.showAndHideSystemUI()
    }

    private fun createSubscribedSubsByOtherPidButCanPurchaseDialog(params: Params) {
        val alertDialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.subscribed_subs_by_other_pid_but_can_purchase)
            .setNegativeButton(R.string.membership_cancel) { dialog, _ ->
                params.callback.invoke(ReturnData(Case.Cancel))
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { dialog, _ ->
                params.callback.invoke(ReturnData(Case.Purchase, params.product))
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
        alertDialog.showAndHideSystemUI()
    }

    /**
     * The positive button is labeled as login and reports LoginWhenPurchase carrying the product.
     */
    private fun createRequireLoginWhenPurchaseSubsDialog(params: Params) {
        val alertDialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.require_login_when_purchase_subs)
            .setNegativeButton(R.string.membership_cancel) { dialog, _ ->
                params.callback.invoke(ReturnData(Case.Cancel))
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_do_login) { dialog, _ ->
                params.callback.invoke(ReturnData(Case.LoginWhenPurchase, params.product))
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
        alertDialog.showAndHideSystemUI()
    }

    private fun createUnSubscribedRequireLogin(params: Params) {
        val alertDialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.unsubscribed_subs_by_other_pid_and_require_login)
            .setNegativeButton(R.string.membership_cancel) { dialog, _ ->
                params.callback.invoke(ReturnData(Case.Cancel))
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_do_login) { dialog, _ ->
                params.callback.invoke(ReturnData(Case.LoginWhenPurchase, params.product))
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
        alertDialog.showAndHideSystemUI()
    }

    /**
     * Called only from handleInteractive's last predicate branch; the positive button reports an
     * ordinary Purchase.
     */
    private fun createPurchasedNcItemByOtherPidButCanPurchase(params: Params) {
        val alertDialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.purchased_nc_item_by_other_pid_but_can_purchase)
            .setNegativeButton(R.string.membership_cancel) { dialog, _ ->
                params.callback.invoke(ReturnData(Case.Cancel))
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { dialog, _ ->
                params.callback.invoke(ReturnData(Case.Purchase, params.product))
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
        alertDialog.showAndHideSystemUI()
    }
}
