package kr.co.sysavan.pinkfongid.membership.ui.delegate

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * The observers a product page's activity registers on its view model.
 */
interface MembershipActivityLiveDataHelper {
    fun observeMessage()
    fun observeResMessage()
    fun observeRestoreError()
    fun observeRetry()
    fun observeError()
    fun observePurchasableDialog()
    fun observeUnPurchasableDialog()
}

class ActivityLiveDataDelegate(helper: MembershipActivityLiveDataHelper) : MembershipActivityLiveDataHelper by helper

/**
 * Handles a product page's activity results (sign-in), keeping the product to buy after sign-in.
 */
interface ActivityResultHelper {
    var productForLoginAfterPurchase: String?

    fun init(activity: FragmentActivity)
    fun performActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}

/**
 * Keeps the helper's product to buy after sign-in across the activity's recreation.
 */
class ActivityResultDelegate(private val helper: ActivityResultHelper) {
    fun init(activity: FragmentActivity, savedState: Bundle?) {
        helper.init(activity)
        savedState?.getString(KEY_PRODUCT)?.let { helper.productForLoginAfterPurchase = it }
    }

    fun saveInstanceState(outState: Bundle) {
        outState.putString(KEY_PRODUCT, helper.productForLoginAfterPurchase)
    }

    fun performActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        helper.performActivityResult(activity, requestCode, resultCode, data)

    private companion object {
        const val KEY_PRODUCT = "product_for_login_after_purchase"
    }
}
