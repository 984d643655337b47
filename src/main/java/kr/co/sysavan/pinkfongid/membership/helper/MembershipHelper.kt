/*
 * Gives the host a callback-style front to the membership use cases. Each call launches a
 * coroutine in one shared main-thread scope, awaits the suspend use case and hands the result to
 * the caller's callback. A purchase first fetches the default product page and finds the product
 * there before any store request is built. cancelAll empties the scope without closing it, so
 * later calls still run.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kr.co.sysavan.pinkfongid.membership.data.LogoutResult
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.domain.MembershipUseCase
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase

/**
 * What MembershipManager offers the host, answered on the main thread.
 */
interface MembershipHelper {
    val permissions: List<String>
    val ownedItemsFromLocal: List<OwnedItem>

    fun purchase(params: PurchaseParams)
    fun sync(params: SyncParams)
    fun logoutAndSync(callback: (LogoutResult) -> Unit)
    fun cancelAll()
}

class MembershipHelperImpl(
    private val membershipUseCase: MembershipUseCase,
    private val productUseCase: ProductUseCase,
) : MembershipHelper {
    /**
     * SupervisorJob keeps one failed call from cancelling the others in flight, and
     * Dispatchers.Main is why every callback here runs on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override val permissions: List<String>
        get() = membershipUseCase.permissions

    override val ownedItemsFromLocal: List<OwnedItem>
        get() = membershipUseCase.ownedItemsFromLocal

    /**
     * The product must be on the current product page; the store's purchase is then verified by
     * the server.
     */
    override fun purchase(params: PurchaseParams) {
        scope.launch {
            val page = productUseCase.getProductPage(null)
            val result = when (page) {
                is Result.Error -> page
                is Result.Success -> {
                    // The match is by store product id against inApp, so a product with no inApp
                    // never matches; no match leaves request null.
                    val product = page.data.products.firstOrNull { it.inApp?.product == params.inAppProduct }
                    val request = product?.let {
                        when (Market.current) {
                            Market.GOOGLE_PLAY -> PurchaseRequest.Google.create(params.activity, it)
                            Market.AMAZON -> PurchaseRequest.Amazon.create(it)
                        }
                    }
                    // A missing product and a market that yields no request both end as
                    // State.InvalidItem, without calling the use case.
                    if (request == null) Result.Error(State.InvalidItem) else membershipUseCase.purchase(request)
                }
            }
            params.callback(result)
        }
    }

    override fun sync(params: SyncParams) {
        scope.launch { params.callback(membershipUseCase.sync()) }
    }

    override fun logoutAndSync(callback: (LogoutResult) -> Unit) {
        scope.launch {
            val result = membershipUseCase.logoutAndSync()
            // Every error state becomes Failure, so the caller does not learn which one it was.
            callback(if (result is Result.Success) LogoutResult.Success else LogoutResult.Failure)
        }
    }

    override fun cancelAll() {
        // Cancels the launched calls, so their pending callbacks are skipped, but leaves the
        // scope's job active, so later calls can still launch.
        scope.coroutineContext.cancelChildren()
    }
}
