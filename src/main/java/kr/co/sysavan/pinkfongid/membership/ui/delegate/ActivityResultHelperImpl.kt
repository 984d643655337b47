/*
 * Turns login activity results into follow-up actions on the view model. init registers an
 * observer that stores the chosen product's in-app id in productForLoginAfterPurchase and starts
 * login with the LoginAndPurchase request code. The host activity must forward its results to
 * performActivityResult, which dispatches by request code. A successful plain login syncs, while a
 * successful login-and-purchase resumes the stored purchase, or syncs if nothing was stored.
 * Failures other than user cancellation toast the user-facing message if there is one.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.util.RequestCode
import kr.co.sysavan.pinkfongid.membership.util.toast

class ActivityResultHelperImpl(
    private val viewModel: ProductViewModel<*>,
) : ActivityResultHelper {
    /**
     * Holds the product id between launching login and receiving its result; it stays null if the
     * product has no inApp entry.
     */
    override var productForLoginAfterPurchase: String? = null

    override fun init(activity: FragmentActivity) {
        viewModel.purchaseAfterLogin.observe(activity) { product: Product ->
            productForLoginAfterPurchase = product.inApp?.product
            viewModel.login(activity, RequestCode.LoginAndPurchase.code)
        }
    }

    override fun performActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        // Results with any other request code are ignored.
        when (requestCode) {
            RequestCode.Login.code -> handleLogin(activity, resultCode, data)
            RequestCode.LoginAndPurchase.code -> handleLoginAndPurchase(activity, resultCode, data)
        }
    }

    private fun handleLogin(activity: Activity, resultCode: Int, data: Intent?) {
        val result = PinkfongID.LoginResult.fromOnActivityResult(resultCode, data)

        if (result.isSuccess) {
            viewModel.sync()
        } else if (!result.isAuthCancelled) {
            result.errorMessageForUser?.also { errorMessage ->
                activity.toast(errorMessage)
            }
        }
    }

    private fun handleLoginAndPurchase(activity: Activity, resultCode: Int, data: Intent?) {
        val result = PinkfongID.LoginResult.fromOnActivityResult(resultCode, data)

        if (result.isSuccess) {
            // also returns its non-null receiver, so sync runs only when no product was stored.
            productForLoginAfterPurchase?.also {
                viewModel.refreshAndPurchase(it)
                // Cleared so that a later login result cannot repeat the same purchase.
                productForLoginAfterPurchase = null
            } ?: viewModel.sync()
        } else if (!result.isAuthCancelled) {
            result.errorMessageForUser?.also { errorMessage ->
                activity.toast(errorMessage)
            }
        }
    }
}
