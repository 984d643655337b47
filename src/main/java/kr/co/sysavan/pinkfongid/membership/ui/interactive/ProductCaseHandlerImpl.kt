package kr.co.sysavan.pinkfongid.membership.ui.interactive

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler

/**
 * A purchasable product with no status is bought; one with a status gets the purchasable dialog;
 * any other gets the unpurchasable dialog.
 */
class ProductCaseHandlerImpl : ProductCaseHandler {
    override fun handle(product: Product): ProductCaseHandler.Case = when {
        !product.isPurchasable -> ProductCaseHandler.Case.UnPurchasableDialog
        product.purchaseStatus.isNullOrEmpty() -> ProductCaseHandler.Case.Purchase
        else -> ProductCaseHandler.Case.PurchasableDialog
    }
}
