/*
 * Gson models of the membership server's JSON, with SerializedName mapping the snake_case keys,
 * plus Result and State for call outcomes. Result is either Success holding data or Error holding
 * a State, whose code equals an HTTP status for the first four entries and is a local number from
 * 1001 up for the rest.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName

/**
 * With every parameter defaulted, Kotlin gives this class a no-arg constructor, so Gson keeps the
 * defaults for keys the JSON lacks.
 */
data class ImageUrl(
    @SerializedName("medium") val medium: String? = null,
)

/**
 * The store's product: its id in the store and its price there.
 */
data class InApp(
    @SerializedName("product") val product: String? = null,
    @SerializedName("price") val price: String? = null,
)

class ProductDetail

data class Notice(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("description") val description: String = "",
)

data class LoginPopups(
    @SerializedName("login_image_url") val loginImageUrl: ImageUrl? = null,
    @SerializedName("buy_image_url") val buyImageUrl: ImageUrl? = null,
)

/**
 * A product page as the server sends it.
 */
data class ProductPage<T : Product>(
    @SerializedName("products") val products: List<T> = emptyList(),
    @SerializedName("notices") val notices: List<Notice> = emptyList(),
    @SerializedName("details") val details: List<ImageUrl> = emptyList(),
    @SerializedName("login_popups") val loginPopups: LoginPopups? = null,
)

/**
 * An item the user owns, as the server verified it. permissions are the vskus it grants.
 */
data class OwnedItem(
    @SerializedName("owned_item_id") val ownedItemId: String,
    @SerializedName("product_id") val productId: String,
    @SerializedName("permissions") val permissions: List<String>?,
    @SerializedName("status") val status: Int,
    @SerializedName("purchase_time") val purchaseTime: Long,
    @SerializedName("start_time") val startTime: Long,
    @SerializedName("expire_time") val expireTime: Long,
    @SerializedName("quantity") val quantity: Int,
    @SerializedName("is_subscription") val isSubscription: Boolean,
    @SerializedName("is_auto_renewing") val isAutoRenewing: Boolean,
    @SerializedName("market") val market: String,
    @SerializedName("inapp_product") val inAppProduct: String,
    @SerializedName("origin_purchase_token") val originPurchaseToken: String,
    @SerializedName("order_id") val orderId: String?,
    @SerializedName("update_time") val updateTime: Long,
    @SerializedName("is_acknowledged") val isAcknowledged: Boolean,
)

enum class LogoutResult(val value: Int) {
    Success(0),
    Cancel(1),
    Failure(2),
}

/**
 * out T lets Error, a Result<Nothing>, stand in for a Result of any type.
 */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val error: State) : Result<Nothing>()
}

/**
 * isHttpError is true only for 400, 401, 408 and 500, the entries whose code is the HTTP status
 * itself.
 */
enum class State(val code: Int, val isHttpError: Boolean = false) {
    HttpBadRequest(400, true),
    HttpRequestUnauthorized(401, true),
    HttpRequestTimeout(408, true),
    ServerError(500, true),
    NotConnectedToInternet(1001),
    RetryOver(1002),
    InvalidItem(1003),
    GoogleBillingUnavailable(1004),
    AmazonBillingFailed(1005),
    PurchaseUserCanceled(1006),
    UnknownError(1999),
}
