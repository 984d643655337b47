/*
 * Hosts the membership product screen. It builds its ProductViewModelImpl through a factory it
 * creates on first use, and adds the product fragment on a fresh start. It also hooks view-model
 * live data to messages, errors and dialogs through a delegate. Saved state and activity results
 * pass to ActivityResultDelegate. Fragments call its public methods to open popups, or to swap in
 * the hidden fragment.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.injection.Injector
import kr.co.sysavan.pinkfongid.membership.ui.BaseProductActivity
import kr.co.sysavan.pinkfongid.membership.ui.HiddenViewAccessible
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModelFactory
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityLiveDataDelegate
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityResultDelegate
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityResultHelperImpl
import kr.co.sysavan.pinkfongid.membership.ui.delegate.MembershipActivityLiveDataHelperImpl
import kr.co.sysavan.ssweblog.SSWebLog

class ProductActivity : BaseProductActivity(), HiddenViewAccessible {

    /**
     * viewModels takes defaultViewModelProviderFactory below, so the view model gets the injected
     * use case and case handler.
     */
    private val viewModel by viewModels<ProductViewModelImpl>()

    /**
     * Cached so the factory is built at most once per activity instance.
     */
    private var viewModelFactory: ProductViewModelFactory? = null
    /**
     * Created once per activity instance, when the activity is constructed; added only when the
     * activity starts fresh.
     */
    private val productFragment = ProductFragment.createInstance()
    /**
     * Built only on the first showHiddenView call; later calls reuse the same instance.
     */
    private val hiddenFragment: Fragment by lazy {
        HiddenFragment.createInstance()
    }

    override val layoutId: Int
        get() = R.layout.activity_product

    private lateinit var progressBar: ProgressBar
    private lateinit var activityResultDelegate: ActivityResultDelegate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // bindViews must come first: the progress observer writes to the lateinit progressBar,
        // which would throw if unassigned.
        bindViews()
        bindObservers()
        // A restored activity gets its product fragment back from the fragment manager.
        if (savedInstanceState == null) initFragment()

        // The helper binds the observers to this activity and viewModel, so message, error, retry
        // and dialog live data are handled here.
        with(
            ActivityLiveDataDelegate(
                MembershipActivityLiveDataHelperImpl(this, viewModel)
            )
        ) {
            observeMessage()
            observeResMessage()
            observeRestoreError()
            observeRetry()
            observeError()
            observePurchasableDialog()
            observeUnPurchasableDialog()
        }

        // init gets savedInstanceState so the delegate can read back what saveInstanceState wrote
        // before a restore.
        activityResultDelegate =
            ActivityResultDelegate(
                ActivityResultHelperImpl(viewModel)
            ).apply {
                init(this@ProductActivity, savedInstanceState)
            }

        // If the launching intent has no extras or no user group string, viewModel.userGroup keeps
        // its current value.
        intent?.extras?.apply {
            getString(MembershipManager.BUNDLE_KEY_USER_GROUP)?.let { userGroup ->
                viewModel.userGroup = userGroup
            }
        }
    }

    /**
     * The factory is created on first access and cached; the !! holds because the field was set
     * just above when null.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory get() {
        if (viewModelFactory == null) {
            viewModelFactory =
                ProductViewModelFactory(
                    Injector.provideProductUseCase(applicationContext),
                    caseHandler = ProductCaseHandlerImpl()
                )
        }

        return viewModelFactory!!
    }

    private fun bindViews() {
        progressBar = findViewById(R.id.progress)
    }

    private fun bindObservers() {
        viewModel.progress.observe(this) {
            // GONE rather than INVISIBLE, so the bar takes no space when hidden.
            progressBar.visibility = when (it) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        }

        // exposed_mem is logged on each true emission of isPageLoad; false emissions log nothing.
        viewModel.isPageLoad.observe(this) {
            if (it) {
                SSWebLog.logEvent(
                    "exposed_mem",
                    "signin" to PinkfongID.userID,
                    "purchased" to viewModel.isPurchased.value,
                    "subscribed" to viewModel.isSubscribed.value
                )
            }
        }
    }

    private fun initFragment() {
        // Added with the tag "product_fragment" into R.id.frame; on a restore the fragment manager
        // re-creates it, so this runs only on a fresh start.
        supportFragmentManager.beginTransaction()
            .add(R.id.frame, productFragment, "product_fragment").commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Called after super, so the delegate's entries go into the same outState bundle.
        activityResultDelegate.saveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every result goes to the delegate whatever its request code, including the login started
        // from the login popup.
        activityResultDelegate.performActivityResult(this, requestCode, resultCode, data)
    }

    /**
     * All three popups use the tag "popup_fragment". show does not remove an earlier dialog with
     * that tag, so a new popup can open over one still showing.
     */
    fun showProductDifferencesPopupView() {
        MembershipInfoPopupDialogFragment.createInstance()
            .show(supportFragmentManager, "popup_fragment")
    }

    fun showMembershipLoginPopupView(isBenefit: Boolean = false) {
        MembershipLoginPopupDialogFragment.createInstance(isBenefit)
            .show(supportFragmentManager, "popup_fragment")
    }

    fun showProductMembershipPopupView(details: List<ImageUrl>) {
        MembershipDetailsPopupDialogFragment.createInstance(details)
            .show(supportFragmentManager, "popup_fragment")
    }

    /**
     * replace takes the product fragment out of R.id.frame. Because of addToBackStack, Back
     * reverses this and brings the product fragment back.
     */
    override fun showHiddenView() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.frame, hiddenFragment, "hidden_fragment").addToBackStack(null).commit()
    }
}
