/*
 * The view model is scoped to the activity and shared with it. The fragment renders the view
 * model's LiveData and forwards taps to it. Loading starts once, in onCreate. The view then
 * observes the product list, the notices, the login popup and the product chosen for purchase. A
 * chosen product becomes a store request for the current market, and the purchase starts only
 * after the KidsLock check passes. Buttons open the activity's popups, and seven quick taps on the
 * hidden area open its hidden view.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.ui.FragmentAccessor
import kr.co.sysavan.pinkfongid.membership.ui.NoticeListAdapter
import kr.co.sysavan.pinkfongid.membership.ui.ProductListAdapter
import kr.co.sysavan.pinkfongid.membership.util.toast
import kr.co.sysavan.ssweblog.SSWebLog

/**
 * The interactive membership page: products, restore, notices, the popups and the hidden area.
 */
class ProductFragment : Fragment() {

    companion object {
        fun createInstance(): ProductFragment = ProductFragment()
    }

    /**
     * Scoped to the activity, so it outlives this fragment's views and is the same instance the
     * activity gets.
     */
    private val viewModel by activityViewModels<ProductViewModelImpl>()
    private val hiddenAccessor = FragmentAccessor()
    private val productListAdapter = ProductListAdapter(::onProductClick)
    private val noticeListAdapter = NoticeListAdapter { id ->
        SSWebLog.logEvent("click_notice", "signin" to PinkfongID.userID, "notice_id" to id)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called in onCreate rather than onViewCreated, so rebuilding only the view does not
        // reload the page.
        viewModel.refreshPage()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_product_for_interactive, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if any other activity hosts the fragment.
        val activity = requireActivity() as ProductActivity

        view.findViewById<RecyclerView>(R.id.product_list).apply {
            adapter = productListAdapter
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
        view.findViewById<RecyclerView>(R.id.notice_list).apply {
            adapter = noticeListAdapter
            layoutManager = LinearLayoutManager(context)
        }
        view.findViewById<View>(R.id.restore).setOnClickListener { viewModel.sync() }
        view.findViewById<View>(R.id.product_differences).setOnClickListener { activity.showProductDifferencesPopupView() }
        view.findViewById<View>(R.id.membership_details).setOnClickListener {
            activity.showProductMembershipPopupView(viewModel.details.value.orEmpty())
        }
        view.findViewById<View>(R.id.hidden_area).setOnClickListener {
            if (hiddenAccessor.attemptAccess()) {
                activity.showHiddenView()
            }
        }

        viewModel.productList.observe(viewLifecycleOwner) { items -> productListAdapter.setItems(items.map { it.product }) }
        viewModel.notices.observe(viewLifecycleOwner) { noticeListAdapter.setNotices(it) }
        viewModel.loginPopup.observe(viewLifecycleOwner) { isBenefit ->
            if (isBenefit != null && activity.supportFragmentManager.findFragmentByTag("popup_fragment") == null) {
                activity.showMembershipLoginPopupView(isBenefit)
            }
        }
        viewModel.purchase.observe(viewLifecycleOwner) { product ->
            val request = when (Market.current) {
                Market.GOOGLE_PLAY -> PurchaseRequest.Google.create(activity, product)
                Market.AMAZON -> PurchaseRequest.Amazon.create(product)
            }
            // A market that cannot build a request ends in a generic error toast, not a purchase.
            if (request == null) {
                activity.toast(R.string.membership_unknown_error)
            } else {
                // The server purchase starts only from KidsLock's success callback.
                KidsLock(activity, { viewModel.purchase(request) }).show()
            }
        }
    }

    private fun onProductClick(product: Product.Interactive) =
        viewModel.onProductClick(product)
}
