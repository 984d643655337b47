/*
 * Runs purchase, sync, logout and deletion against the store billing and the membership server,
 * keeping the server's owned-item list in the "membership" SharedPreferences. Every server answer
 * goes through save, so the stored list is the last successful answer and an error leaves it
 * unchanged. Building an instance fixes this install's device id and puts it in Headers, so it
 * must exist before Api calls that should carry that header. sync and deleteOwnedItems read
 * Market.current, so Market.init must have run.
 */
package kr.co.sysavan.pinkfongid.membership.domain

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.data.source.remote.Api
import standin.billing.PurchaseOutcome
import standin.billing.StoreBilling
import standin.billing.StorePurchase

/**
 * Purchases in the store, verified by the membership server; the owned items are kept locally.
 */
class MembershipUseCase(context: Context) {
    private val prefs = context.getSharedPreferences("membership", Context.MODE_PRIVATE)
    private val gson = Gson()

    /** This install's id, which ties its store purchases to the signed-in id on the server. */
    val deviceId: String = prefs.getString(KEY_DEVICE_ID, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }

    /**
     * Runs after the deviceId initializer, as Kotlin initialises in declaration order, so the
     * header never gets a null id.
     */
    init {
        Headers.values["X-Device-Id"] = deviceId
    }

    /**
     * Decoded from prefs on each access; nothing saved yet gives an empty list.
     */
    val ownedItemsFromLocal: List<OwnedItem>
        get() = prefs.getString(KEY_OWNED_ITEMS, null)
            ?.let { gson.fromJson<List<OwnedItem>>(it, OWNED_ITEMS_TYPE) }
            .orEmpty()

    /** The vskus that the owned items grant. */
    val permissions: List<String>
        get() = ownedItemsFromLocal.flatMap { it.permissions.orEmpty() }.distinct()

    suspend fun purchase(request: PurchaseRequest): Result<List<OwnedItem>> {
        // Suspends until StoreBilling reports the outcome through its callback.
        val outcome = suspendCancellableCoroutine { continuation ->
            StoreBilling.purchase(request.market.value, request.inAppProduct) { continuation.resume(it) }
        }
        // Only a paid outcome reaches the server; a cancel returns PurchaseUserCanceled without
        // touching the stored list.
        return when (outcome) {
            is PurchaseOutcome.UserCanceled -> Result.Error(State.PurchaseUserCanceled)
            is PurchaseOutcome.Paid -> save(Api.post("membership/purchase/verify", PurchaseBody(outcome.purchase), OWNED_ITEMS_RESPONSE))
        }
    }

    /** Sends the store's held purchases to the server and keeps the owned items it answers. */
    suspend fun sync(): Result<List<OwnedItem>> {
        val purchases = StoreBilling.queryPurchases(Market.current.value).map { PurchaseBody(it) }
        return save(Api.post("membership/sync", SyncBody(purchases), OWNED_ITEMS_RESPONSE))
    }

    /**
     * Logout comes first so the sync request is made after it.
     */
    suspend fun logoutAndSync(): Result<List<OwnedItem>> {
        PinkfongID.logout()
        return sync()
    }

    /**
     * Deletes the owned items of inAppProduct (all when null) on the server; with consume, the
     * store gives up their purchases too.
     */
    suspend fun deleteOwnedItems(inAppProduct: String?, consume: Boolean): Result<List<OwnedItem>> {
        // Purchases are consumed in the store before the server call, and a failed server call
        // does not undo that.
        if (consume) {
            StoreBilling.queryPurchases(Market.current.value)
                .filter { inAppProduct == null || it.inAppProduct == inAppProduct }
                .forEach { StoreBilling.consume(it.purchaseToken) }
        }
        // Gson leaves nulls out by default, so a null inAppProduct sends "{}".
        return save(Api.post("membership/owned-items/delete", DeleteBody(inAppProduct), OWNED_ITEMS_RESPONSE))
    }

    private fun save(result: Result<OwnedItemsResponse>): Result<List<OwnedItem>> = when (result) {
        is Result.Success -> {
            prefs.edit().putString(KEY_OWNED_ITEMS, gson.toJson(result.data.ownedItems)).apply()
            Result.Success(result.data.ownedItems)
        }
        is Result.Error -> result
    }

    /**
     * Copies the store purchase into fields named for the server's JSON keys.
     */
    private class PurchaseBody(purchase: StorePurchase) {
        @SerializedName("market") val market = purchase.market
        @SerializedName("inapp_product") val inAppProduct = purchase.inAppProduct
        @SerializedName("purchase_token") val purchaseToken = purchase.purchaseToken
        @SerializedName("order_id") val orderId = purchase.orderId
        @SerializedName("purchase_time") val purchaseTime = purchase.purchaseTime
    }

    private class SyncBody(@SerializedName("purchases") val purchases: List<PurchaseBody>)

    private class DeleteBody(@SerializedName("inapp_product") val inAppProduct: String?)

    /**
     * Defaulting ownedItems gives a no-arg constructor, so an answer without the key yields an
     * empty list.
     */
    private class OwnedItemsResponse(@SerializedName("owned_items") val ownedItems: List<OwnedItem> = emptyList())

    companion object {
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_OWNED_ITEMS = "owned_items"
        /**
         * TypeToken keeps the List<OwnedItem> element type, which a plain class literal would
         * erase.
         */
        private val OWNED_ITEMS_TYPE = object : TypeToken<List<OwnedItem>>() {}.type
        private val OWNED_ITEMS_RESPONSE = OwnedItemsResponse::class.java
    }
}
