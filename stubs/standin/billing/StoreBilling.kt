/*
 * Stand-in for the Google Play and Amazon stores' billing, which can't be reached from here. Like
 * a store account that pays for nothing, it answers every purchase with "user cancelled" and holds
 * no purchases, unless a test's own call (payNextPurchaseForTest) lets the next purchase be paid.
 */
package standin.billing

import android.os.Handler
import android.os.Looper
import java.util.UUID

data class StorePurchase(
    val market: String,
    val inAppProduct: String,
    val purchaseToken: String,
    val orderId: String,
    val purchaseTime: Long,
)

sealed class PurchaseOutcome {
    data class Paid(val purchase: StorePurchase) : PurchaseOutcome()
    object UserCanceled : PurchaseOutcome()
}

object StoreBilling {
    private var payNext = false
    private val held = mutableListOf<StorePurchase>()

    /** For tests only: the next purchase is paid. */
    fun payNextPurchaseForTest() {
        payNext = true
    }

    /** Answers on the main thread, as the store's purchase screen does. */
    @Synchronized
    fun purchase(market: String, inAppProduct: String, callback: (PurchaseOutcome) -> Unit) {
        val outcome = if (payNext) {
            val purchase = StorePurchase(market, inAppProduct, UUID.randomUUID().toString(),
                "order-" + UUID.randomUUID().toString().take(8), System.currentTimeMillis())
            held += purchase
            PurchaseOutcome.Paid(purchase)
        } else {
            PurchaseOutcome.UserCanceled
        }
        payNext = false
        Handler(Looper.getMainLooper()).post { callback(outcome) }
    }

    /** The purchases the store account holds in market. */
    @Synchronized
    fun queryPurchases(market: String): List<StorePurchase> = held.filter { it.market == market }

    /** Consumes a purchase: the store no longer holds it. */
    @Synchronized
    fun consume(purchaseToken: String) {
        held.removeAll { it.purchaseToken == purchaseToken }
    }
}
