package kr.co.sysavan.pinkfongid.membership.ui

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase

/**
 * A product page's state and its actions: the products, a click's outcome, purchases and
 * restores. The activity and its fragments observe the LiveData.
 */
abstract class ProductViewModel<T : Product>(
    protected val useCase: ProductUseCase,
    private val caseHandler: ProductCaseHandler,
) : ViewModel() {
    val message = MutableLiveData<String>()
    val resMessage = MutableLiveData<Int>()
    /** A failed restore: its state, and the message shown after its dialog. */
    val restoreError = MutableLiveData<Pair<State, Int>>()
    /** The restore failed MAX_RESTORE_TRIES times in a row. */
    val retryOver = MutableLiveData<Unit>()
    val error = MutableLiveData<State>()
    val purchasableDialog = MutableLiveData<T>()
    val unPurchasableDialog = MutableLiveData<T>()
    val purchaseAfterLogin = MutableLiveData<Product>()
    /** A product to buy: the view builds its store request behind KidsLock. */
    val purchase = MutableLiveData<T>()
    val progress = MutableLiveData<Boolean>()
    val productList = MutableLiveData<List<ProductBundle<T>>>()

    /** The page variant to ask the server for. */
    var userGroup: String? = null

    private var restoreFailures = 0

    /** Server calls that change or read the page run one after another, in the order started. */
    protected val serverCalls = Mutex()

    fun refreshPage() {
        viewModelScope.launch { loadPage() }
    }

    @Suppress("UNCHECKED_CAST")
    protected suspend fun loadPage(): Boolean {
        progress.value = true
        val result = serverCalls.withLock { useCase.getProductPage(userGroup) }
        progress.value = false
        when (result) {
            is Result.Success -> onPageLoaded(result.data as ProductPage<T>)
            is Result.Error -> error.value = result.error
        }
        return result is Result.Success
    }

    protected open fun onPageLoaded(page: ProductPage<T>) {
        productList.value = page.products.sortedBy { it.sequence }.map { ProductBundle(it) }
    }

    /** A click on a product: buy it, or show the dialog that its status asks for. */
    fun onProductClick(product: T) {
        when (caseHandler.handle(product)) {
            ProductCaseHandler.Case.Purchase -> purchase.value = product
            ProductCaseHandler.Case.PurchasableDialog -> purchasableDialog.value = product
            ProductCaseHandler.Case.UnPurchasableDialog -> unPurchasableDialog.value = product
        }
    }

    fun login(activity: Activity, requestCode: Int) {
        PinkfongID.login(activity, requestCode)
    }

    fun loginAndPurchase(product: Product) {
        purchaseAfterLogin.value = product
    }

    /** Restores the store's purchases; the page is refreshed after it. */
    fun sync() {
        viewModelScope.launch {
            progress.value = true
            val result = useCase.membershipUseCase.sync()
            progress.value = false
            when (result) {
                is Result.Success -> {
                    restoreFailures = 0
                    resMessage.value = R.string.membership_restore_success
                    loadPage()
                }
                is Result.Error -> if (++restoreFailures >= MAX_RESTORE_TRIES) {
                    restoreFailures = 0
                    retryOver.value = Unit
                } else {
                    restoreError.value = result.error to R.string.membership_restore_failed
                }
            }
        }
    }

    /** After a sign-in: the page is loaded again, then the product is clicked as it now stands. */
    fun refreshAndPurchase(productId: String) {
        viewModelScope.launch {
            if (loadPage()) {
                productList.value?.map { it.product }?.firstOrNull { it.inApp?.product == productId }
                    ?.let { onProductClick(it) }
            }
        }
    }

    fun purchase(request: PurchaseRequest) {
        viewModelScope.launch {
            progress.value = true
            val result = useCase.membershipUseCase.purchase(request)
            progress.value = false
            when (result) {
                is Result.Success -> {
                    resMessage.value = R.string.membership_purchase_success
                    onPurchased()
                }
                is Result.Error -> error.value = result.error
            }
        }
    }

    protected open suspend fun onPurchased() {
        loadPage()
    }

    companion object {
        const val MAX_RESTORE_TRIES = 3
    }
}

/** A product as the page lists it. */
data class ProductBundle<T : Product>(val product: T)

/**
 * Chooses what a click on a product does.
 */
interface ProductCaseHandler {
    enum class Case { Purchase, PurchasableDialog, UnPurchasableDialog }

    fun handle(product: Product): Case
}
