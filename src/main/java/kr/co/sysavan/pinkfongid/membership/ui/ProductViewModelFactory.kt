/*
 * Builds the requested view model by reflection, through its public constructor that takes exactly
 * a ProductUseCase and a ProductCaseHandler; a class without that constructor makes getConstructor
 * throw NoSuchMethodException.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase

/**
 * Makes the page's ProductViewModel subclass, which takes (useCase, caseHandler).
 */
class ProductViewModelFactory(
    private val useCase: ProductUseCase,
    private val caseHandler: ProductCaseHandler,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        modelClass.getConstructor(ProductUseCase::class.java, ProductCaseHandler::class.java)
            .newInstance(useCase, caseHandler)
}
