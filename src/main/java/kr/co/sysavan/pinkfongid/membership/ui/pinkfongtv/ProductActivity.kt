/*
 * Builds its view model through an overridden default factory and adds the product fragment on
 * first creation. It then wires the progress bar, the page's LiveData observers and sign-in result
 * handling. The product that waits for sign-in is saved and restored through
 * ActivityResultDelegate, which also receives the activity results.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.injection.Injector
import kr.co.sysavan.pinkfongid.membership.ui.BaseProductActivity
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModelFactory
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityLiveDataDelegate
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityResultDelegate
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityResultHelperImpl
import kr.co.sysavan.pinkfongid.membership.ui.delegate.MembershipActivityLiveDataHelperImpl
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductCaseHandlerImpl

/**
 * The Pinkfong TV membership page: hosts ProductFragment, with the page's dialogs and sign-in
 * results handled by the delegates. It offers no hidden view.
 */
class ProductActivity : BaseProductActivity() {

    /**
     * The lazy delegate reads defaultViewModelProviderFactory on first access, which is the
     * observe call in onCreate.
     */
    private val viewModel by viewModels<ProductViewModelImpl>()
    private var viewModelFactory: ProductViewModelFactory? = null
    private lateinit var activityResultDelegate: ActivityResultDelegate

    override val layoutId: Int
        get() = R.layout.activity_product

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val progressBar = findViewById<ProgressBar>(R.id.progress)
        viewModel.progress.observe(this) { progressBar.visibility = if (it) View.VISIBLE else View.GONE }
        if (savedInstanceState == null) {
            // Only on a fresh start: after recreation the fragment manager restores the fragment
            // itself, and adding it again would put two in the frame.
            supportFragmentManager.beginTransaction()
                .add(R.id.frame, ProductFragment.createInstance(), "product_fragment").commit()
        }

        with(ActivityLiveDataDelegate(MembershipActivityLiveDataHelperImpl(this, viewModel))) {
            observeMessage()
            observeResMessage()
            observeRestoreError()
            observeRetry()
            observeError()
            observePurchasableDialog()
            observeUnPurchasableDialog()
        }

        activityResultDelegate = ActivityResultDelegate(ActivityResultHelperImpl(viewModel)).apply {
            // Runs after the view model exists, and puts back a product saved before recreation.
            init(this@ProductActivity, savedInstanceState)
        }
    }

    /**
     * Built once and cached, so every view model request in this activity uses the same use case
     * and handler.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = viewModelFactory ?: ProductViewModelFactory(
            Injector.provideProductUseCase(applicationContext),
            caseHandler = ProductCaseHandlerImpl()
        ).also { viewModelFactory = it }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the product still waiting for sign-in, so init can hand it back after recreation.
        activityResultDelegate.saveInstanceState(outState)
    }

    @Deprecated("Sign-in answers through the activity result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // super runs first; then every result reaches the delegate, whatever its request code.
        activityResultDelegate.performActivityResult(this, requestCode, resultCode, data)
    }
}
