package kr.co.sysavan.pinkfongid.membership.data.request

import android.app.Activity
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Product

/**
 * A purchase of product's store item (inAppProduct) in a market.
 */
sealed class PurchaseRequest(val market: Market, val product: Product?, val inAppProduct: String) {
    /** Google Play's purchase flow runs over an activity. */
    class Google(val activity: Activity, product: Product?, inAppProduct: String) :
        PurchaseRequest(Market.GOOGLE_PLAY, product, inAppProduct) {
        companion object {
            /** Null when the product has no store product id. */
            fun create(activity: Activity, product: Product): Google? =
                product.inApp?.product?.let { Google(activity, product, it) }
        }
    }

    class Amazon(product: Product?, inAppProduct: String) : PurchaseRequest(Market.AMAZON, product, inAppProduct) {
        companion object {
            fun create(product: Product): Amazon? = product.inApp?.product?.let { Amazon(product, it) }
        }
    }
}
