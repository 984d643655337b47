/*
 * Binds the shared ProductViewModel to Product.Ptv products and exposes its purchase as
 * requestPurchase, so a caller's PurchaseRequest passes straight to the base class.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel

class ProductViewModelImpl(useCase: ProductUseCase, caseHandler: ProductCaseHandler) :
    ProductViewModel<Product.Ptv>(useCase, caseHandler) {

    /** Buys the request's product, once the view has passed the parental lock. */
    fun requestPurchase(request: PurchaseRequest) = purchase(request)
}
