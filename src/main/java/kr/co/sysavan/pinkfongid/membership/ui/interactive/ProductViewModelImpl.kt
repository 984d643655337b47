/*
 * Adds the interactive page's extra data to the shared product view model, all of it derived from
 * each loaded page. It also raises a sign-in prompt after a signed-out purchase and offers test
 * actions that delete owned items or switch the pre-live server. Deletes take the same mutex as
 * page loads, so the two never overlap.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.data.LoginPopups
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.source.remote.Api
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel

class ProductViewModelImpl(useCase: ProductUseCase, caseHandler: ProductCaseHandler) :
    ProductViewModel<Product.Interactive>(useCase, caseHandler) {

    val isPageLoad = MutableLiveData<Boolean>()
    /** Whether the signed-in id (or this device, signed out) owns an item or a subscription. */
    val isPurchased = MutableLiveData<Boolean>()
    val isSubscribed = MutableLiveData<Boolean>()
    val loginPopups = MutableLiveData<LoginPopups>()
    val notices = MutableLiveData<List<Notice>>()
    val details = MutableLiveData<List<ImageUrl>>()
    /** The login popup to show: its isBenefit, or null when it is hidden. */
    val loginPopup = MutableLiveData<Boolean?>()

    override fun onPageLoaded(page: ProductPage<Product.Interactive>) {
        super.onPageLoaded(page)
        // A product counts as owned only when it is subscribed and bound to the current id, so a
        // product bound to another id sets neither flag.
        val owned = page.products.filter { it.isSubscribed && it.isBindingCurrentId }
        isPurchased.value = owned.any { it.isNcItem() }
        isSubscribed.value = owned.any { it.isTotalSubs() }
        // A page without login popups gets a default LoginPopups, so a load never posts null here.
        loginPopups.value = page.loginPopups ?: LoginPopups()
        notices.value = page.notices
        details.value = page.details
        // Set last, so an observer reacting to it finds the other values already updated.
        isPageLoad.value = true
    }

    /** A purchase made while signed out asks for sign-in, so it can be kept with the id. */
    override suspend fun onPurchased() {
        // The page reload finishes before the popup is raised, so the popup sits over fresh
        // ownership data.
        super.onPurchased()
        if (PinkfongID.userID == null) {
            loginPopup.value = false
        }
    }

    fun hideLoginPopup() {
        loginPopup.value = null
    }

    fun deleteOwnedItems() = delete(null, consume = false)

    fun deleteOwnedItemsWithConsume(product: String) = delete(product, consume = true)

    private fun delete(product: String?, consume: Boolean) {
        viewModelScope.launch {
            val result = serverCalls.withLock { useCase.membershipUseCase.deleteOwnedItems(product, consume) }
            if (result is Result.Error) {
                // Only failures are reported; a success shows nothing and does not reload the
                // page.
                error.value = result.error
            }
        }
    }

    fun isPreLiveMode(): Boolean = Api.isPreLive

    fun setPreLiveMode(on: Boolean) {
        // The flag lives on Api, not on this view model, so it stays set after this view model is
        // cleared.
        Api.isPreLive = on
        refreshPage()
    }

    /** The id that registers this install's purchases with the server. */
    fun getRgToken(): String? = useCase.membershipUseCase.deviceId
}
