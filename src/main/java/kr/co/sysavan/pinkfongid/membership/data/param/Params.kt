package kr.co.sysavan.pinkfongid.membership.data.param

import android.app.Activity
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result

/**
 * A purchase of the store product inAppProduct; callback gets the owned items after it.
 */
data class PurchaseParams(
    val activity: Activity,
    val inAppProduct: String,
    val callback: (Result<List<OwnedItem>>) -> Unit,
)

/**
 * A restore; callback gets the owned items after it.
 */
data class SyncParams(
    val callback: (Result<List<OwnedItem>>) -> Unit,
)
