/*
 * Shows the product list screen and runs the purchase flow through an activity-scoped view model.
 * onCreate asks the view model to refresh the page. onViewCreated binds the views, then the
 * observers, then the click listeners. A tapped product goes to viewModel.onProductClick. When
 * viewModel.purchase emits the chosen item, the observer builds a request for the current market
 * and passes it back through requestPurchase, after the KidsLock dialog. The link and store views
 * open URLs through the kids-lock view extension.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.ui.FragmentAccessor
import kr.co.sysavan.pinkfongid.membership.ui.HiddenViewAccessible
import kr.co.sysavan.pinkfongid.membership.ui.ProductListAdapter
import kr.co.sysavan.pinkfongid.membership.ui.view.onClickUrlWithKidsLock
import kr.co.sysavan.pinkfongid.membership.util.toast

class ProductFragment : Fragment() {

    companion object {
        fun createInstance(): ProductFragment {
            return ProductFragment()
        }
    }

    /**
     * Scoped to the hosting activity, so the instance outlives a recreated fragment and is shared
     * with anything else in that activity that asks for this type the same way.
     */
    internal val viewModel by activityViewModels<ProductViewModelImpl>()
    private val hiddenAccessor = FragmentAccessor()

    /**
     * Created in onCreate from this fragment, so its requests follow the fragment's lifecycle.
     */
    private lateinit var glide: RequestManager
    private lateinit var backView: ImageView
    private lateinit var headerView: ImageView
    private lateinit var hiddenAreaView: View
    private lateinit var productListView: RecyclerView
    private lateinit var productListAdapter: ProductListAdapter<Product.Ptv>
    private lateinit var restoreBtnView: TextView
    private lateinit var tosBtnView: TextView
    private lateinit var pinkfongServiceTosView: TextView
    private lateinit var pinkfongtvTosView: TextView
    private lateinit var privacyTosView: TextView
    private lateinit var pinkfongStoreImgView: ImageView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        glide = Glide.with(this)
        // Placed in onCreate rather than onViewCreated, so it runs once per fragment instance and
        // not again when only the view is recreated.
        viewModel.refreshPage()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_product_for_ptv, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initView must run first, because the observers and listeners read lateinit views and the
        // adapter, and reading them earlier would throw UninitializedPropertyAccessException.
        initView()
        observeLiveData()
        setClickListeners()
    }

    private fun initView() {
        // requireView returns a view here because this runs from onViewCreated.
        requireView().run {
            backView = findViewById(R.id.back)
            headerView = findViewById(R.id.header)
            hiddenAreaView = findViewById(R.id.hidden_area)
            productListView = findViewById(R.id.product_list)
            restoreBtnView = findViewById(R.id.restore)
            tosBtnView = findViewById(R.id.tos)
            pinkfongServiceTosView = findViewById(R.id.pinkfong_service_tos)
            pinkfongtvTosView = findViewById(R.id.pinkfongtv_tos)
            privacyTosView = findViewById(R.id.privacy_tos)
            pinkfongStoreImgView = findViewById(R.id.pinkfong_store)
        }
        // A click only forwards the product; the purchase continues in observeLiveData once
        // viewModel.purchase emits.
        productListAdapter = ProductListAdapter<Product.Ptv> { viewModel.onProductClick(it) }
        productListView.adapter = productListAdapter
        productListView.layoutManager = LinearLayoutManager(productListView.context, LinearLayoutManager.HORIZONTAL, false)
    }

    private fun setClickListeners() {
        backView.setOnClickListener {
            // Finishes the whole host activity rather than popping this fragment.
            requireActivity().finish()
        }
        hiddenAreaView.setOnClickListener {
            // hiddenAccessor is a field, so its state carries across taps. The hidden view opens
            // only when attemptAccess returns true and the activity implements
            // HiddenViewAccessible; otherwise the as? cast yields null and nothing happens.
            if (hiddenAccessor.attemptAccess()) {
                (requireActivity() as? HiddenViewAccessible)?.showHiddenView()
            }
        }
        restoreBtnView.setOnClickListener {
            viewModel.sync()
        }
        tosBtnView.onClickUrlWithKidsLock(R.string.pinkfongtv_notice_url)
        pinkfongServiceTosView.onClickUrlWithKidsLock(R.string.pinkfong_total_service_tos_url)
        pinkfongtvTosView.onClickUrlWithKidsLock(R.string.pinkfongtv_tos_url)
        privacyTosView.onClickUrlWithKidsLock(R.string.privacy_tos_url)
        pinkfongStoreImgView.onClickUrlWithKidsLock(R.string.pinkfong_store_url)

        // An empty listener still marks the header clickable, so it consumes taps instead of
        // passing them to views beneath it.
        headerView.setOnClickListener { }
    }

    private fun observeLiveData() {
        // Each emitted item wraps a product, and only that product is handed to the adapter.
        viewModel.productList.observe(viewLifecycleOwner) { items -> productListAdapter.setItems(items.map { it.product }) }
        viewModel.purchase.observe(viewLifecycleOwner) { ptv ->
            val request = when (Market.current) {
                Market.GOOGLE_PLAY -> PurchaseRequest.Google.create(requireActivity(), ptv)
                Market.AMAZON -> PurchaseRequest.Amazon.create(ptv)
                else -> throw NotImplementedError()
            }
            // When create returns null, the user gets a generic error toast and no lock dialog is
            // shown.
            if (request == null) {
                toast(requireContext(), R.string.membership_unknown_error)
                return@observe
            }
            // The purchase only starts once the parental lock has been passed
            KidsLock(requireActivity(), { viewModel.requestPurchase(request) }).show()
        }
    }
}
