/*
 * Models catalog products decoded from JSON with Gson and answers purchase and subscription
 * questions about each one. The sealed Product type fixes the shared fields and predicates. Ptv
 * and Interactive each map the same JSON keys, keep their own type and purchase-status string
 * tables as enums, and derive their predicates by comparing the raw type and purchaseStatus
 * strings against those enum values. The binding predicates combine isSubscribed,
 * isBindingCurrentId and the type string, while each status predicate tests one exact
 * purchaseStatus value. In test mode, debugForPopup turns the current status into a popup label
 * and shows it through the toast extension.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.util.toast

/**
 * Being sealed, Product cannot be subclassed outside its module and package, so a when over it can
 * be exhaustive once every subclass is covered.
 */
sealed class Product {
    abstract val displayId: String
    /**
     * Interactive's equality and hash rest on this field alone, while Ptv's use every property.
     */
    abstract val productId: String
    abstract val status: String
    abstract val title: String
    abstract val ownedItem: OwnedItem?
    abstract val latestUpdate: Long
    /**
     * Kept as the raw string, so an unknown badge survives decoding and is found only by comparing
     * with a Badge value.
     */
    abstract val badge: String?
    abstract val type: String
    /**
     * Read from is_binding_by_current_pid; every binding predicate pairs it with isSubscribed and
     * the type string.
     */
    abstract val isBindingCurrentId: Boolean
    abstract val thumbnail: ImageUrl?
    abstract val isPurchasable: Boolean
    /**
     * @see PurchaseStatus
     */
    abstract var purchaseStatus: String?
    abstract val inApp: InApp?
    abstract val sequence: Int
    abstract val originalPriceInApp: InApp?
    abstract val isStress: Boolean
    abstract val isSpeechBubble: Boolean
    abstract val hasOwnerUID: Boolean
    abstract val isSubscribed: Boolean

    /**
     * Both subclasses mark these transient, so Gson's default exclusion skips them and they stay
     * null after decoding until code assigns them.
     */
    abstract var originalDetail: ProductDetail?
    abstract var saleDetail: ProductDetail?

    enum class Badge(val value: String) {
        // Each constant carries the wire string the badge field is compared with; None holds its
        // own string, which is distinct from a null badge.
        Recommend("recommend"),

        Sale("sale"),

        Event("event"),

        Popular("popular"),

        None("none"),
    }

    /**
     * Marker implemented by each subclass's PurchasableStatus and UnPurchasableStatus enums;
     * purchaseStatus itself stays a String, so code compares it with a constant's value rather
     * than holding the enum.
     */
    interface PurchaseStatus

    /**
     * This and every other status predicate is false when purchaseStatus is null, because null
     * never equals a constant's non-null value.
     */
    abstract fun isScheduledSale(): Boolean

    /**
     * AnyId ignores which id holds the subscription, OtherId needs isBindingCurrentId false and
     * CurrentId needs it true, so OtherId and CurrentId are never both true and either one implies
     * AnyId.
     */
    abstract fun isBindingTotalSubsByAnyId(): Boolean
    abstract fun isBindingTotalSubsByOtherId(): Boolean
    abstract fun isBindingTotalSubsByCurrentId(): Boolean

    /**
     * In both subclasses this adds a purchaseStatus check for subscribed_from_other_stores on top
     * of the current-id binding.
     */
    abstract fun isBindingTotalSubsByOtherStore(): Boolean

    /**
     * Every JSON-mapped property has a default except type, which callers must pass. Because the
     * class defines equals and hashCode itself, the compiler does not generate those two; copy,
     * componentN and toString are still generated.
     */
    data class Ptv(
        @SerializedName(value = "display_id")
        @Expose
        override val displayId: String = "",
        @SerializedName(value = "product_id")
        @Expose
        override val productId: String = "",
        @SerializedName(value = "status")
        @Expose
        override val status: String = "",
        @SerializedName(value = "level")
        @Expose
        val level: String = "",
        @SerializedName(value = "title")
        @Expose
        override val title: String = "",
        @SerializedName(value = "owned_item")
        @Expose
        override val ownedItem: OwnedItem? = null,
        @SerializedName(value = "latest_update_date")
        @Expose
        override val latestUpdate: Long = -1,
        @SerializedName(value = "badge")
        @Expose
        override val badge: String? = null,
        @SerializedName(value = "type")
        @Expose
        override val type: String,
        @SerializedName(value = "is_binding_by_current_pid")
        @Expose
        override val isBindingCurrentId: Boolean = false,
        @SerializedName(value = "thumbnail")
        @Expose
        override val thumbnail: ImageUrl? = null,
        @SerializedName(value = "purchasable")
        @Expose
        override val isPurchasable: Boolean = false,
        @SerializedName(value = "purchase_status")
        @Expose
        override var purchaseStatus: String? = null,
        @SerializedName(value = "inapp")
        @Expose
        override val inApp: InApp? = null,
        @SerializedName(value = "seq")
        @Expose
        override val sequence: Int = -1,
        @SerializedName(value = "original_price_inapp")
        @Expose
        override val originalPriceInApp: InApp? = null,
        @SerializedName(value = "is_subscribed")
        @Expose
        override val isSubscribed: Boolean = false,
        @SerializedName(value = "is_stress")
        @Expose
        override val isStress: Boolean = false,
        @SerializedName(value = "is_speech_bubble")
        @Expose
        override val isSpeechBubble: Boolean = false,
        @SerializedName(value = "has_owner_uid")
        @Expose
        override val hasOwnerUID: Boolean = false,
        @Transient
        override var originalDetail: ProductDetail? = null,
        @Transient
        override var saleDetail: ProductDetail? = null,
    ) : Product() {

        // Wire strings for the type field; any other type makes isTotalSubs and isPtvSubs both
        // false, and with them every binding predicate.
        enum class Type(val value: String) {
            PtvSubs("subs"),
            TotalSubs("total-subs")
        }

        // Statuses grouped as purchasable. The duplicate-subscribe string here is
        // duplicate_subscribe, which differs from the string Interactive's enum uses, so the two
        // enums' values are not interchangeable.
        enum class PurchasableStatus(val value: String) : Product.PurchaseStatus {
            // value=duplicated_purchase_different_market
            DifferentMarket("duplicated_purchase_different_market"),

            // value=duplicate_subscribe
            DuplicateSubscribe("duplicate_subscribe"),

            // value=require_login_when_purchase_total_subs
            RequireLoginWhenPurchaseTotalSubs("require_login_when_purchase_total_subs"),

            // value=subscribed_total_subs_by_current_id_but_can_purchase
            SubscribedTotalSubsByCurrentPidButCanPurchase("subscribed_total_subs_by_current_id_but_can_purchase")
        }

        // Grouped as unpurchasable. These ten strings and the four above are all distinct, so at
        // most one Ptv status predicate is true for any purchaseStatus.
        enum class UnPurchasableStatus(val value: String) : Product.PurchaseStatus {
            ScheduledSale("scheduled_for_sale"),
            ReadyForDownUpGrade("ready_for_down_up_grade"),
            ReadyForDownUpGradeFromOtherStore("ready_for_down_up_grade_from_other_store"),
            SubscribedFromOtherStores("subscribed_from_other_stores"),
            NotSupportedCountry("not_supported_country"),
            SubscribedTotalSubsByOtherPidAndRequireLogin("subscribed_total_subs_by_other_pid_and_require_login"),
            SubscribedTotalSubsByOtherPid("subscribed_total_subs_by_other_pid"),
            SubscribedPtvSubsByOtherPidAndRequireLogin("subscribed_ptv_subs_by_other_pid_and_require_login"),
            SubscribedPtvSubsByOtherPid("subscribed_ptv_subs_by_other_pid"),
            AlreadySubsSubscribed("already_subs_subscribed"),
        }

        // Infix and evaluates both sides without short-circuiting. Example: isSubscribed=true with
        // type "total-subs" gives true whatever isBindingCurrentId holds.
        override fun isBindingTotalSubsByAnyId(): Boolean = isSubscribed and isTotalSubs()
        fun isBindingPtvSubsByAnyId(): Boolean = isSubscribed and isPtvSubs()
        // Example: isSubscribed=true, isBindingCurrentId=false and type "subs" give false here but
        // true from isBindingPtvSubsByOtherId, since the type string decides which family the
        // binding belongs to.
        override fun isBindingTotalSubsByOtherId(): Boolean =
            isSubscribed and !isBindingCurrentId and isTotalSubs()

        override fun isBindingTotalSubsByCurrentId(): Boolean =
            isSubscribed and isBindingCurrentId and isTotalSubs()

        // True only for a total-subs subscription bound to the current id whose purchaseStatus is
        // exactly subscribed_from_other_stores; any other status makes it false even when bound.
        override fun isBindingTotalSubsByOtherStore(): Boolean =
            isBindingTotalSubsByCurrentId() and isSubscribedFromOtherStores()

        fun isBindingPtvSubsByOtherId(): Boolean =
            isSubscribed and !isBindingCurrentId and isPtvSubs()

        fun isBindingPtvSubsByCurrentId(): Boolean =
            isSubscribed and isBindingCurrentId and isPtvSubs()

        // Exact, case-sensitive comparisons, so a type such as "TOTAL-SUBS" matches neither.
        fun isTotalSubs(): Boolean = (type == Type.TotalSubs.value)
        fun isPtvSubs(): Boolean = (type == Type.PtvSubs.value)
        // Each status predicate compares purchaseStatus with one constant's value, so a status
        // string missing from the enums makes them all false.
        fun isDifferentMarket(): Boolean =
            (purchaseStatus == PurchasableStatus.DifferentMarket.value)

        override fun isScheduledSale(): Boolean =
            purchaseStatus == UnPurchasableStatus.ScheduledSale.value

        fun isReadyForDownUpGrade(): Boolean =
            purchaseStatus == UnPurchasableStatus.ReadyForDownUpGrade.value

        // Also feeds isBindingTotalSubsByOtherStore, so changing the constant it tests changes
        // that predicate as well.
        fun isSubscribedFromOtherStores(): Boolean =
            purchaseStatus == UnPurchasableStatus.SubscribedFromOtherStores.value

        fun isReadyForDownUpGradeFromOtherStore(): Boolean =
            purchaseStatus == UnPurchasableStatus.ReadyForDownUpGradeFromOtherStore.value

        // Tests the DuplicateSubscribe value.
        fun isMultiSubscribe(): Boolean =
            (purchaseStatus == PurchasableStatus.DuplicateSubscribe.value)

        fun isNotSupportedCountry(): Boolean =
            purchaseStatus == UnPurchasableStatus.NotSupportedCountry.value

        fun isRequireLoginWhenPurchaseSubs(): Boolean =
            purchaseStatus == PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.value

        fun isSubscribedSubsTotalByOtherPidAndRequireLogin(): Boolean =
            purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.value

        fun isSubscribedTotalSubsByOtherPid(): Boolean =
            purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value

        fun isSubscribedTotalSubsByCurrentPidButCanPurchase() =
            purchaseStatus == PurchasableStatus.SubscribedTotalSubsByCurrentPidButCanPurchase.value

        fun isSubscribedPtvSubsByOtherPidAndRequireLogin() =
            purchaseStatus == UnPurchasableStatus.SubscribedPtvSubsByOtherPidAndRequireLogin.value

        fun isSubscribedPtvSubsByOtherPid() =
            purchaseStatus == UnPurchasableStatus.SubscribedPtvSubsByOtherPid.value

        fun isAlreadySubsSubscribed() =
            purchaseStatus == UnPurchasableStatus.AlreadySubsSubscribed.value

        // Test-only diagnostic: picks a popup label for the current purchaseStatus and shows it as
        // a toast, and does nothing outside test mode.
        fun debugForPopup(context: Context) {
            // Checked first, so no predicate runs and no toast appears while
            // MembershipManager.isTest is false.
            if (!MembershipManager.isTest) {
                return
            }

            // Inside run the receiver is the Context, but the predicate calls still resolve to
            // this Ptv because Context has no members with those names; run returns the label that
            // when chose, and let hands it to toast.
            context.run {
                when {
                    // When takes the first true branch. Because the status strings are distinct,
                    // at most one status branch can match, so reordering them would not change the
                    // label. Example: "scheduled_for_sale" yields the [L] label, and null or an
                    // unlisted string falls through to else.
                    isDifferentMarket() -> {
                        // [J]
                        "[J] 팝업"
                    }
                    // Shares the [J] label with DifferentMarket, so the toast alone cannot tell
                    // these two statuses apart.
                    isMultiSubscribe() -> {
                        // [J]
                        "[J] 팝업"
                    }
                    // [W-1]
                    isRequireLoginWhenPurchaseSubs() -> {
                        "[W-1] 팝업"
                    }
                    isScheduledSale() -> {
                        "[L] 팝업"
                    }
                    isReadyForDownUpGrade() -> {
                        "[H] 팝업"
                    }
                    isSubscribedFromOtherStores() -> {
                        "[G] 팝업"
                    }
                    isReadyForDownUpGradeFromOtherStore() -> {
                        "[GEK] 팝업"
                    }
                    isNotSupportedCountry() -> {
                        "[A] 팝업"
                    }
                    isSubscribedTotalSubsByOtherPid() -> {
                        "[C-2] 팝업"
                    }
                    isSubscribedSubsTotalByOtherPidAndRequireLogin() -> {
                        "[Z] 팝업"
                    }
                    isSubscribedTotalSubsByCurrentPidButCanPurchase() -> {
                        "[D] 팝업"
                    }
                    isSubscribedPtvSubsByOtherPidAndRequireLogin() -> {
                        "[Z-3] 팝업"
                    }
                    isSubscribedPtvSubsByOtherPid() -> {
                        "[Z-2] 팝업"
                    }

                    // Shares the [GEK] label with ReadyForDownUpGradeFromOtherStore.
                    isAlreadySubsSubscribed() -> {
                        "[GEK] 팝업"
                    }

                    else -> {
                        "[???] 팝업"
                    }
                }
            }.let { message -> context.toast(message) }
        }

        // Compares all twenty-two constructor properties, including the transient details and the
        // mutable purchaseStatus. Two products decoded from the same JSON therefore stop being
        // equal once one of them is given a different status or detail.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // Only a Ptv can match, so a Ptv never equals an Interactive even when every shared
            // field agrees.
            if (other !is Ptv) return false

            if (displayId != other.displayId) return false
            if (productId != other.productId) return false
            if (status != other.status) return false
            if (level != other.level) return false
            if (title != other.title) return false
            // Nested values use their own equals, so ownedItem, thumbnail, inApp and the details
            // compare by whatever equality those types define.
            if (ownedItem != other.ownedItem) return false
            if (latestUpdate != other.latestUpdate) return false
            if (badge != other.badge) return false
            if (type != other.type) return false
            if (isBindingCurrentId != other.isBindingCurrentId) return false
            if (thumbnail != other.thumbnail) return false
            if (isPurchasable != other.isPurchasable) return false
            if (purchaseStatus != other.purchaseStatus) return false
            if (inApp != other.inApp) return false
            if (sequence != other.sequence) return false
            if (originalPriceInApp != other.originalPriceInApp) return false
            if (isSubscribed != other.isSubscribed) return false
            if (isStress != other.isStress) return false
            if (isSpeechBubble != other.isSpeechBubble) return false
            if (hasOwnerUID != other.hasOwnerUID) return false
            if (originalDetail != other.originalDetail) return false
            if (saleDetail != other.saleDetail) return false

            return true
        }

        // Covers the same twenty-two properties that equals checks, so equal products get equal
        // hashes. Nulls add 0 and booleans add 1 or 0. The hash is recomputed from current values
        // on each call, so assigning purchaseStatus, originalDetail or saleDetail changes it.
        override fun hashCode(): Int {
            var result = displayId.hashCode()
            // Int multiplication wraps silently on overflow, so large intermediate values never
            // throw.
            result = 31 * result + productId.hashCode()
            result = 31 * result + status.hashCode()
            result = 31 * result + level.hashCode()
            result = 31 * result + title.hashCode()
            result = 31 * result + (ownedItem?.hashCode() ?: 0)
            // Long.hashCode xors the high and low 32-bit halves, so the default latestUpdate of -1
            // contributes 0.
            result = 31 * result + latestUpdate.hashCode()
            result = 31 * result + (badge?.hashCode() ?: 0)
            result = 31 * result + type.hashCode()
            result = 31 * result + (if (isBindingCurrentId) 1 else 0)
            result = 31 * result + (thumbnail?.hashCode() ?: 0)
            result = 31 * result + (if (isPurchasable) 1 else 0)
            result = 31 * result + (purchaseStatus?.hashCode() ?: 0)
            result = 31 * result + (inApp?.hashCode() ?: 0)
            // Int.hashCode is the value itself, so the default sequence of -1 adds -1 after the
            // multiply.
            result = 31 * result + sequence.hashCode()
            result = 31 * result + (originalPriceInApp?.hashCode() ?: 0)
            result = 31 * result + (if (isSubscribed) 1 else 0)
            result = 31 * result + (if (isStress) 1 else 0)
            result = 31 * result + (if (isSpeechBubble) 1 else 0)
            result = 31 * result + (if (hasOwnerUID) 1 else 0)
            result = 31 * result + (originalDetail?.hashCode() ?: 0)
            result = 31 * result + (saleDetail?.hashCode() ?: 0)
            return result
        }
    }

    /**
     * Maps the same JSON keys as Ptv except level, and adds purchase_type as subscriptionPeriod.
     * It defines equals, hashCode and toString itself, so only copy and componentN come from
     * data-class generation.
     */
    data class Interactive(
        @SerializedName(value = "display_id")
        @Expose
        override val displayId: String = "",
        @SerializedName(value = "product_id")
        @Expose
        override val productId: String = "",
        @SerializedName(value = "status")
        @Expose
        override val status: String = "",
        @SerializedName(value = "title")
        @Expose
        override val title: String = "",
        @SerializedName(value = "owned_item")
        @Expose
        override val ownedItem: OwnedItem? = null,
        @SerializedName(value = "latest_update_date")
        @Expose
        override val latestUpdate: Long = -1,
        @SerializedName(value = "badge")
        @Expose
        override val badge: String? = null,
        @SerializedName(value = "type")
        @Expose
        override val type: String,
        @SerializedName(value = "is_binding_by_current_pid")
        @Expose
        override val isBindingCurrentId: Boolean = false,
        @SerializedName(value = "thumbnail")
        @Expose
        override val thumbnail: ImageUrl? = null,
        @SerializedName(value = "purchasable")
        @Expose
        override val isPurchasable: Boolean = false,
        @SerializedName(value = "purchase_status")
        @Expose
        override var purchaseStatus: String? = null,
        @SerializedName(value = "inapp")
        @Expose
        override val inApp: InApp? = null,
        @SerializedName(value = "seq")
        @Expose
        override val sequence: Int = -1,
        @SerializedName(value = "original_price_inapp")
        @Expose
        override val originalPriceInApp: InApp? = null,
        @SerializedName(value = "is_stress")
        @Expose
        override val isStress: Boolean = false,
        // null 허용
        @SerializedName(value = "purchase_type")
        @Expose
        val subscriptionPeriod: String? = null,
        @SerializedName(value = "is_speech_bubble")
        @Expose
        override val isSpeechBubble: Boolean = false,
        @SerializedName(value = "has_owner_uid")
        @Expose
        override val hasOwnerUID: Boolean = false,
        @SerializedName(value = "is_subscribed")
        @Expose
        override val isSubscribed: Boolean = false,
        @Transient
        override var originalDetail: ProductDetail? = null,
        @Transient
        override var saleDetail: ProductDetail? = null,
    ) : Product() {
        // Wire strings for type. No Ptv-subs type exists here, so the binding predicates cover
        // total-subs and nc-item only.
        enum class Type(val value: String) {
            NcItem("nc-item"),
            TotalSubs("total-subs"),
        }

        // Seven purchasable and twelve unpurchasable strings, all distinct, so at most one
        // Interactive status predicate is true at a time.
        enum class PurchasableStatus(val value: String) : Product.PurchaseStatus {
            // value=duplicated_purchase_different_market
            DifferentMarket("duplicated_purchase_different_market"),

            // value=duplicated_subscribe
            DuplicateSubscribe("duplicated_subscribe"),

            // value=subscribed_total_subs_but_can_purchase
            SubscribedTotalSubsButCanPurchase("subscribed_total_subs_but_can_purchase"),

            // value=subscribed_total_subs_by_other_pid_but_can_purchase
            SubscribedTotalSubsByOtherPidButCanPurchase("subscribed_total_subs_by_other_pid_but_can_purchase"),

            // value=purchased_nc_item_by_other_pid_but_can_purchase
            PurchasedNcItemByOtherPidButCanPurchase("purchased_nc_item_by_other_pid_but_can_purchase"),

            RequireLoginWhenPurchaseTotalSubs("require_login_when_purchase_total_subs"),

            /**
             * Its counterpart subscribed_subs_require_login is in UnPurchasableStatus, so the two
             * login statuses fall into opposite groups.
             */
            UnSubscribedSubsRequireLogin("unsubscribed_subs_require_login"),
        }

        // Several strings match Ptv's, such as scheduled_for_sale and not_supported_country, while
        // others, such as already_subscribed and already_purchased, appear only here.
        enum class UnPurchasableStatus(val value: String) : Product.PurchaseStatus {
            // value=scheduled_for_sale
            ScheduledSale("scheduled_for_sale"),

            // value=ready_for_down_up_grade
            ReadyForDownUpGrade("ready_for_down_up_grade"),

            SubscribedFromOtherStores("subscribed_from_other_stores"),

            ReadyForDownUpGradeFromOtherStore("ready_for_down_up_grade_from_other_store"),

            // 지원하지 않는 국가입니다.
            NotSupportedCountry("not_supported_country"),

            SubscribedSubsRequireLogin("subscribed_subs_require_login"),

            // value=subscribed_total_subs_by_other_pid
            SubscribedTotalSubsByOtherPid("subscribed_total_subs_by_other_pid"),

            // value=subscribed_subs_total_by_current_pid_and_require_login
            SubscribedTotalSubsByCurrentPidAndRequireLogin("subscribed_subs_total_by_current_pid_and_require_login"),

            // value=subscribed_subs_total_by_other_pid_and_require_login
            SubscribedTotalSubsByOtherPidAndRequireLogin("subscribed_subs_total_by_other_pid_and_require_login"),

            // value=purchased_nc_item_by_other_pid_and_require_login
            PurchasedNcItemByOtherPidAndRequireLogin("purchased_nc_item_by_other_pid_and_require_login"),

            // value=already_subscribed
            AlreadySubscribed("already_subscribed"),

            // value=already_purchased
            AlreadyPurchased("already_purchased"),
        }

        // Same formulas as Ptv, so a Product reference answers these binding questions the same
        // way whichever subclass it holds.
        override fun isBindingTotalSubsByAnyId(): Boolean = isSubscribed and isTotalSubs()
        override fun isBindingTotalSubsByOtherId(): Boolean =
            isSubscribed and !isBindingCurrentId and isTotalSubs()

        override fun isBindingTotalSubsByCurrentId(): Boolean =
            isSubscribed and isBindingCurrentId and isTotalSubs()

        override fun isBindingTotalSubsByOtherStore(): Boolean =
            isBindingTotalSubsByCurrentId() and isSubscribedFromOtherStores()

        // Example: isSubscribed=true, isBindingCurrentId=true and type "nc-item" give true here
        // and false from every total-subs predicate.
        fun isBindingNcItemByCurrentId(): Boolean =
            isSubscribed and isBindingCurrentId and isNcItem()

        fun isBindingNcItemByOtherId(): Boolean =
            isSubscribed and !isBindingCurrentId and isNcItem()

        // Exact, case-sensitive comparisons against the two Type values; any other type string
        // makes both false.
        fun isTotalSubs(): Boolean = (type == Type.TotalSubs.value)
        fun isNcItem(): Boolean = (type == Type.NcItem.value)
        fun isDifferentMarket(): Boolean =
            (purchaseStatus == PurchasableStatus.DifferentMarket.value)

        override fun isScheduledSale(): Boolean =
            (purchaseStatus == UnPurchasableStatus.ScheduledSale.value)

        fun isReadyForDownUpGrade(): Boolean =
            (purchaseStatus == UnPurchasableStatus.ReadyForDownUpGrade.value)

        fun isSubscribedFromOtherStores(): Boolean =
            (purchaseStatus == UnPurchasableStatus.SubscribedFromOtherStores.value)

        fun isReadyForDownUpGradeFromOtherStore(): Boolean =
            (purchaseStatus == UnPurchasableStatus.ReadyForDownUpGradeFromOtherStore.value)

        fun isMultiSubscribe(): Boolean =
            (purchaseStatus == PurchasableStatus.DuplicateSubscribe.value)

        fun isNotSupportedCountry(): Boolean =
            (purchaseStatus == UnPurchasableStatus.NotSupportedCountry.value)

        fun isSubscribedTotalSubsButCanPurchase(): Boolean =
            purchaseStatus == PurchasableStatus.SubscribedTotalSubsButCanPurchase.value

        fun isSubscribedTotalSubsByOtherPidButCanPurchase(): Boolean =
            purchaseStatus == PurchasableStatus.SubscribedTotalSubsByOtherPidButCanPurchase.value

        fun isRequireLoginWhenPurchaseSubs(): Boolean =
            purchaseStatus == PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.value

        fun isSubscribedTotalSubsByOtherPid(): Boolean =
            purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value

        fun isSubscribedSubsTotalByCurrentPidAndRequireLogin(): Boolean =
            purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByCurrentPidAndRequireLogin.value

        fun isSubscribedSubsTotalByOtherPidAndRequireLogin(): Boolean =
            purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.value

        fun isPurchasedNcItemByOtherPidAndRequireLogin(): Boolean =
            purchaseStatus == UnPurchasableStatus.PurchasedNcItemByOtherPidAndRequireLogin.value

        fun isSubscribedSubsRequireLogin(): Boolean =
            purchaseStatus == UnPurchasableStatus.SubscribedSubsRequireLogin.value

        fun isUnSubscribedSubsRequireLogin(): Boolean =
            purchaseStatus == PurchasableStatus.UnSubscribedSubsRequireLogin.value

        fun isPurchasedNcItemByOtherPidButCanPurchase(): Boolean =
            purchaseStatus == PurchasableStatus.PurchasedNcItemByOtherPidButCanPurchase.value

        fun isAlreadySubscribed(): Boolean =
            purchaseStatus == UnPurchasableStatus.AlreadySubscribed.value

        fun isAlreadyPurchased(): Boolean =
            purchaseStatus == UnPurchasableStatus.AlreadyPurchased.value

        // Uses the same test-mode gate and first-match label lookup as Ptv.debugForPopup, over
        // Interactive's own statuses. Several statuses share a label ([J], [GEK], [Z-2]), so a
        // label does not identify a single status.
        fun debugForPopup(context: Context) {
            if (!MembershipManager.isTest) {
                return
            }

            // The branch order differs from the five-argument overload below, but because the
            // status strings are distinct, each status gets the same label in both.
            context.run {
                when {
                    isDifferentMarket() -> {
                        // [J]
                        "[J] 팝업"
                    }
                    isMultiSubscribe() -> {
                        // [J]
                        "[J] 팝업"
                    }
                    isSubscribedTotalSubsButCanPurchase() -> {
                        "[D] 팝업"
                    }
                    isSubscribedTotalSubsByOtherPidButCanPurchase() -> {
                        "[C-1] 팝업"
                    }
                    isPurchasedNcItemByOtherPidButCanPurchase() -> {
                        "[C-3] 팝업"
                    }
                    isRequireLoginWhenPurchaseSubs() -> {
                        "[W-1] 팝업"
                    }
                    isUnSubscribedSubsRequireLogin() -> {
                        "[W-2] 팝업"
                    }
                    isSubscribedSubsRequireLogin() -> {
                        "[W-3] 팝업"
                    }
                    isScheduledSale() -> {
                        "[L] 팝업"
                    }
                    isReadyForDownUpGrade() -> {
                        "[H] 팝업"
                    }
                    // Ptv labels this status [G], while Interactive labels it [GEK].
                    isSubscribedFromOtherStores() -> {
                        "[GEK] 팝업"
                    }
                    isReadyForDownUpGradeFromOtherStore() -> {
                        "[GEK] 팝업"
                    }
                    isNotSupportedCountry() -> {
                        "[A] 팝업"
                    }
                    isSubscribedTotalSubsByOtherPid() -> {
                        "[C-2] 팝업"
                    }
                    isSubscribedSubsTotalByOtherPidAndRequireLogin() -> {
                        "[Z-2] 팝업"
                    }
                    isSubscribedSubsTotalByCurrentPidAndRequireLogin() -> {
                        "[Z-1] 팝업"
                    }
                    // Shows "[Z-2]", as the overload below does for this status.
                    isPurchasedNcItemByOtherPidAndRequireLogin() -> {
                        "[Z-2] 팝업"
                    }
                    isAlreadySubscribed() -> {
                        "[GEK] 팝업"
                    }
                    // AlreadyPurchased is the only status that gets the [X] label.
                    isAlreadyPurchased() -> {
                        "[X] 팝업"
                    }
                    else -> {
                        "[???] 팝업"
                    }
                }
            }.let { message -> context.toast(message) }
        }

        // Test-mode variant that appends four caller-supplied flags to the label. The parameters
        // isSubscribed, isBindingCurrentId and hasOwnerUID shadow the properties of the same
        // names, so those names mean the arguments in this body, while the predicates called below
        // still read the properties.
        fun debugForPopup(
            context: Context,
            isSubscribed: Boolean,
            isBindingOtherId: Boolean,
            isBindingCurrentId: Boolean,
            hasOwnerUID: Boolean,
        ) {
            // Built before the isTest check, so it is formatted even when the method then returns.
            // Example: arguments true, false, true, false give "true | false | true | false".
            val message =
                "${isSubscribed} | ${isBindingOtherId} | ${isBindingCurrentId} | ${hasOwnerUID}"

            // Returning here skips the toast, leaving the formatted message unused.
            if (!MembershipManager.isTest) {
                return
            }

            // Chooses the label as the single-argument overload does. Let then joins it with the
            // flag string, so a D status produces the [D] label followed by " - true | false |
            // true | false".
            context.run {
                when {
                    isDifferentMarket() -> {
                        // [J]
                        "[J] 팝업"
                    }
                    isMultiSubscribe() -> {
                        // [J]
                        "[J] 팝업"
                    }
                    // [W-1]
                    isRequireLoginWhenPurchaseSubs() -> {
                        "[W-1] 팝업"
                    }
                    isUnSubscribedSubsRequireLogin() -> {
                        // [W-2]
                        "[W-2] 팝업"
                    }
                    isSubscribedSubsRequireLogin() -> {
                        // [W-3]
                        "[W-3] 팝업"
                    }
                    isScheduledSale() -> {
                        "[L] 팝업"
                    }
                    isReadyForDownUpGrade() -> {
                        "[H] 팝업"
                    }
                    isSubscribedFromOtherStores() -> {
                        "[GEK] 팝업"
                    }
                    isReadyForDownUpGradeFromOtherStore() -> {
                        "[GEK] 팝업"
                    }
                    isNotSupportedCountry() -> {
                        "[A] 팝업"
                    }
                    isSubscribedTotalSubsByOtherPid() -> {
                        "[C-2] 팝업"
                    }
                    isSubscribedTotalSubsByOtherPidButCanPurchase() -> {
                        // [C-1]
                        "[C-1] 팝업"
                    }
                    isPurchasedNcItemByOtherPidButCanPurchase() -> {
                        // [C-3]
                        "[C-3] 팝업"
                    }
                    isSubscribedSubsTotalByOtherPidAndRequireLogin() -> {
                        // [Z-2]
                        "[Z-2] 팝업"
                    }
                    isSubscribedSubsTotalByCurrentPidAndRequireLogin() -> {
                        // [Z-1]
                        "[Z-1] 팝업"
                    }
                    // Shows "[Z-2]", as the single-argument overload does for this status.
                    isPurchasedNcItemByOtherPidAndRequireLogin() -> {
                        // [Z-2]
                        "[Z-2] 팝업"
                    }
                    isSubscribedTotalSubsButCanPurchase() -> {
                        "[D] 팝업"
                    }
                    isAlreadySubscribed() -> {
                        "[GEK] 팝업"
                    }
                    isAlreadyPurchased() -> {
                        "[X] 팝업"
                    }
                    else -> {
                        "[???] 팝업"
                    }
                }
            }.let { context.toast("${it} - ${message}") }
        }

        // Two products are equal when their product ids match.
        override fun equals(other: Any?): Boolean = other is Interactive && productId == other.productId
        // Derived only from productId, matching equals, so two instances with the same productId
        // always hash alike whatever their status or details.
        override fun hashCode(): Int = productId.hashCode() * 31

        // Lists all twenty-two constructor properties in declaration order, including
        // subscriptionPeriod and the transient details, so it reports fields that equals ignores.
        override fun toString(): String {
            return "Interactive(" +
                    "displayId=$displayId, " +
                    "productId=$productId, " +
                    "status=$status, " +
                    "title=$title, " +
                    "ownedItem=$ownedItem, " +
                    "latestUpdate=$latestUpdate, " +
                    "badge=$badge, " +
                    "type=$type, " +
                    "isBindingCurrentId=$isBindingCurrentId, " +
                    "thumbnail=$thumbnail, " +
                    "isPurchasable=$isPurchasable, " +
                    "purchaseStatus=$purchaseStatus, " +
                    "inApp=$inApp, " +
                    "sequence=$sequence, " +
                    "originalPriceInApp=$originalPriceInApp, " +
                    "isStress=$isStress, " +
                    "subscriptionPeriod=${subscriptionPeriod}, " +
                    "isSpeechBubble=$isSpeechBubble, " +
                    "hasOwnerUID=$hasOwnerUID, " +
                    "isSubscribed=$isSubscribed, " +
                    "originalDetail=$originalDetail, " +
                    "saleDetail=$saleDetail)"
        }
    }
}
