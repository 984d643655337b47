/*
 * Connects the view model's LiveData streams to UI feedback on one activity: toasts for messages,
 * state dialogs for restore, retry-limit and error states, and purchase dialogs whose choices lead
 * to a direct purchase or to login-then-purchase. Each observe method registers a new
 * lifecycle-bound observer, so calling one twice doubles its feedback. A direct purchase builds a
 * market-specific PurchaseRequest and reaches viewModel.purchase only from the KidsLock callback.
 * A login-first purchase is handed to viewModel.loginAndPurchase. In test mode, some failure
 * toasts show diagnostic text instead of the generic error string.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import androidx.fragment.app.FragmentActivity
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.ui.dialog.PurchasableDialogFactory
import kr.co.sysavan.pinkfongid.membership.ui.dialog.StateDialogFactory
import kr.co.sysavan.pinkfongid.membership.ui.dialog.UnPurchasableDialogFactory
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

class MembershipActivityLiveDataHelperImpl<T : Product>(
    private val activity: FragmentActivity,
    private val viewModel: ProductViewModel<T>,
) : MembershipActivityLiveDataHelper {
    override fun observeMessage() {
        viewModel.message.observe(activity) { message ->
            activity.toast(message)
        }
    }

    override fun observeResMessage() {
        viewModel.resMessage.observe(activity) { resId ->
            activity.toast(resId)
        }
    }

    override fun observeRestoreError() {
        // Each emission is destructured into the state shown in the dialog and a message resource,
        // which is toasted from the dialog's callback.
        viewModel.restoreError.observe(activity) { (state, resValue) ->
            StateDialogFactory.show(
                StateDialogFactory.Params(
                    activity,
                    state,
                    { activity.toast(resValue) }
                )
            )
        }
    }

    override fun observeRetry() {
        // The emitted value is unused; every emission shows the RetryOver dialog.
        viewModel.retryOver.observe(activity) {
            StateDialogFactory.show(
                StateDialogFactory.Params(
                    activity,
                    State.RetryOver
                )
            )
        }
    }


    override fun observeError() {
        viewModel.error.observe(activity) { state ->
            with(state) {
                when {
                    // Branches are checked in order and the first match wins, so an HTTP-error
                    // state always gets the dialog, whose callback re-syncs, and never one of the
                    // toasts below.
                    isHttpError || state == State.UnknownError -> {
                        StateDialogFactory.show(
                            StateDialogFactory.Params(activity, state, { viewModel.sync() })
                        )
                    }

                    state == State.InvalidItem ->
                        activity.toast(activity.getString(R.string.membership_item_unavailable))

                    state == State.GoogleBillingUnavailable ->
                        activity.toast(activity.getString(R.string.membership_googleplay_disconnected))

                    state == State.AmazonBillingFailed ->
                        activity.toast(activity.getString(R.string.amazon_billing_failed))

                    // A user-cancelled purchase is silent, and every other state falls through to
                    // a toast.
                    state == State.PurchaseUserCanceled -> {}
                    else -> activity.toast(
                        if (MembershipManager.isTest) "Handle purchase Error $state"
                        else activity.getString(R.string.membership_unknown_error)
                    )
                }
            }
        }
    }

    override fun observePurchasableDialog() {
        viewModel.purchasableDialog.observe(activity) { product ->
            PurchasableDialogFactory.show(
                PurchasableDialogFactory.Params(
                    context = activity,
                    product = product,
                    callback = {
                        when (it.case) {
                            PurchasableDialogFactory.Case.Purchase -> handlePurchase(it.product)
                            PurchasableDialogFactory.Case.LoginWhenPurchase -> handlePurchaseWithLogin(it.product)
                            PurchasableDialogFactory.Case.Cancel -> {}
                        }
                    },
                )
            )
        }
    }

    /**
     * A null product means the dialog callback had nothing to buy.
     */
    private fun handlePurchase(product: Product?) {
        if (product != null) {
            // Google Play needs the activity to build the request, Amazon does not, and any other
            // market throws NotImplementedError.
            val purchaseRequest = when (Market.current) {
                Market.GOOGLE_PLAY -> PurchaseRequest.Google.create(activity, product)
                Market.AMAZON -> PurchaseRequest.Amazon.create(product)
                else -> throw NotImplementedError()
            }
            // A null request is reported with the generic error toast rather than starting a
            // purchase.
            if (purchaseRequest != null) {
                // The purchase starts only when KidsLock invokes this callback, so closing the
                // lock without passing it buys nothing.
                KidsLock(activity, {
                    viewModel.purchase(purchaseRequest)
                }).show()
            } else {
                activity.toast(R.string.membership_unknown_error)
            }
        } else {
            activity.toast(
                if (MembershipManager.isTest) "Product Null When Purchase"
                else activity.getString(R.string.membership_unknown_error)
            )
        }
    }

    private fun handlePurchaseWithLogin(product: Product?) {
        // Only hands the product over; logging in and resuming the purchase afterwards are left to
        // the view model.
        if (product != null) viewModel.loginAndPurchase(product)
        else activity.toast(
            if (MembershipManager.isTest) "Product Null When Purchase"
            else activity.getString(R.string.membership_unknown_error)
        )
    }

    override fun observeUnPurchasableDialog() {
        viewModel.unPurchasableDialog.observe(activity) { product ->
            UnPurchasableDialogFactory.show(
                UnPurchasableDialogFactory.Params(
                    context = activity,
                    product = product,
                    callback = { if (it == UnPurchasableDialogFactory.Case.Login) handlePurchaseWithLogin(product) },
                )
            )
        }
    }
}
