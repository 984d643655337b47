/*
 * A screen that lists NC-type products from the activity-shared product view model and lets the
 * user delete owned items one at a time or all at once, switch pre-live mode, and copy the RG or
 * access token to the clipboard. Product data goes from the view model's productList observer
 * through a filter into ListAdapter.Item rows. A row tap reaches onClick, which opens a
 * confirmation dialog that calls the view model and then refreshPage. listAdapter is built in
 * onCreate and the views are looked up in onCreateView, so both exist before onViewCreated wires
 * them together.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn
import kr.co.sysavan.pinkfongid.membership.util.toast

class HiddenFragment : Fragment() {

    companion object {
        /**
         * Takes no arguments, so the fragment carries no saved state of its own; all data comes
         * from the shared view model.
         */
        fun createInstance(): HiddenFragment {
            return HiddenFragment()
        }
    }

    private lateinit var ncItemListView: RecyclerView
    private lateinit var preLiveSwitchView: SwitchCompat
    private lateinit var rgTokenBtnView: Button
    private lateinit var accessTokenBtnView: Button
    private lateinit var ownedItemDeleteAllBtnView: Button

    /**
     * Scoped to the host activity, so deletions, refreshes and pre-live changes act on the same
     * model other screens of that activity observe.
     */
    private val viewModel: ProductViewModelImpl by activityViewModels()
    private lateinit var listAdapter: ListAdapter

    /**
     * The dialog shows the product name. On confirm, a named product is deleted with consume. For
     * example, tapping "itemA" calls deleteOwnedItemsWithConsume("itemA"), then refreshPage, then
     * closes the dialog.
     */
    private val onClick: (item: ListAdapter.Item) -> Unit = {
        val builder = AlertDialog.Builder(requireContext())
            .setMessage("${it.product}를 삭제하시겠습니까??")
            .setNegativeButton("취소") { dialog, _ -> dialog.dismiss() }

        builder.setPositiveButton("삭제") { dialog, _ ->
            // "???" marks an item whose in-app product id was missing
            if (it.product == "???") {
                requireContext().toast("PRODUCT IS NULL!!!!")
            } else {
                viewModel.deleteOwnedItemsWithConsume(it.product)
            }
            // This runs on both branches, so the list is reloaded even when nothing was deleted.
            viewModel.refreshPage()
            dialog.dismiss()
        }
            .create()
            .show()
    }

    /**
     * Resolved on first use, which happens only inside click handlers or the token callback after
     * its context check.
     */
    private val clipboardManager: ClipboardManager by lazy {
        requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created here rather than in onCreateView, so the same adapter and its items outlive view
        // recreation.
        listAdapter =
            ListAdapter(onClick)
        // The observer is tied to the fragment's own lifecycle rather than the view's, which is
        // why it can feed an adapter that exists before any view does.
        viewModel.productList.observe(this) {
            // A null list is ignored, leaving the previously shown rows in place.
            val items = it ?: return@observe
            // Only NC items with a non-null inApp become rows. Given three products, one not NC
            // and one with no inApp, a single row is shown.
            listAdapter.setItems(
                items.map { bundle -> bundle.product }
                    .filter { interactive -> interactive.isNcItem() }
                    .filter { interactive -> interactive.inApp != null }
                    .map { interactive ->
                        ListAdapter.Item(
                            product = interactive.inApp?.product ?: "???",
                            type = interactive.type,
                            purchaseToken = interactive.ownedItem?.originPurchaseToken,
                            isSubscribed = interactive.isSubscribed,
                            isBindingCurrentId = interactive.isBindingCurrentId
                        )
                    }
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The root is not attached here, because the fragment manager adds the returned view to
        // the container itself.
        return inflater.inflate(
            R.layout.fragment_hidden_for_interactive,
            container,
            false
        ).apply {
            // These lateinit fields must be set before onViewCreated reads them, or it would
            // throw.
            ncItemListView = findViewById(R.id.nc_item_list)
            preLiveSwitchView = findViewById(R.id.pre_live_switch)
            rgTokenBtnView = findViewById(R.id.rg_token)
            accessTokenBtnView = findViewById(R.id.access_token)
            ownedItemDeleteAllBtnView = findViewById(R.id.delete_owned_item_all)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ncItemListView.adapter = listAdapter
        ncItemListView.layoutManager = LinearLayoutManager(requireContext())

        // The saved state is applied before the listener is set, so opening the screen does not
        // call setPreLiveMode or show a toast.
        preLiveSwitchView.isChecked = viewModel.isPreLiveMode()
        preLiveSwitchView.setOnCheckedChangeListener { _, isChecked ->
            viewModel.setPreLiveMode(isChecked)
            context?.toast("pre live : ${if (isChecked) "ON" else "OFF"}")
        }

        rgTokenBtnView.setOnClickListener {
            // When a token exists, it is copied to the clipboard and the toast shows its value;
            // otherwise only a NULL message appears.
            val rgToken = viewModel.getRgToken()
            requireContext().toast(
                if (rgToken == null) {
                    "RgToken NULL!"
                } else {
                    clipboardManager.setPrimaryClip(
                        ClipData.newPlainText("rg_token", rgToken)
                    )
                    "Rg Token 클립보드에 저장!! $rgToken"
                }
            )
        }

        accessTokenBtnView.setOnClickListener {
            // forceRefresh is true, so a fresh token is requested rather than a held one.
            MembershipManager.pinkfongId.fetchAccessTokenAsync(
                forceRefresh = true
            ) { result ->
                // The screen may have been left before the token arrived: then nothing is shown.
                val context = context ?: return@fetchAccessTokenAsync
                // Login is checked after the callback arrives, so a logged-out user sees this
                // message whatever the result holds.
                if (!MembershipManager.pinkfongId.isLoggedIn) {
                    context.toast("로그인이 안되어있어용")
                    return@fetchAccessTokenAsync
                }
                context.toast(
                    when {
                        // A successful result can still carry an empty token, which gets its own
                        // message and skips the clipboard.
                        result.isSuccess -> {
                            when {
                                result.accessToken.isNotEmpty() -> {
                                    clipboardManager.setPrimaryClip(
                                        ClipData.newPlainText("access_token", result.accessToken)
                                    )
                                    "Access Token 클립보드에 저장!! ${result.accessToken}"
                                }

                                else -> {
                                    "Access Token EMPTY!!"
                                }
                            }

                        }

                        else -> {
                            "PID ERROR!!"
                        }
                    }
                )
            }
        }

        ownedItemDeleteAllBtnView.setOnClickListener {
            // Refreshing right after deletion reloads productList, which the observer in onCreate
            // turns back into rows.
            viewModel.deleteOwnedItems()
            viewModel.refreshPage()
        }
    }

    class ListAdapter(private val onClick: (item: Item) -> Unit) :
        RecyclerView.Adapter<ListAdapter.ViewHolder>() {

        private val items: MutableList<Item> = mutableListOf()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.content_nc_item_for_delete,
                    parent,
                    false
                ),
                onClick
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Each call replaces the whole list and redraws every row, with no item-level diffing.
         */
        @SuppressLint("NotifyDataSetChanged")
        fun setItems(items: List<Item>) {
            // The incoming elements are copied into the adapter's own list, so later changes to
            // the caller's list do not alter what is shown.
            this.items.clear()
            this.items.addAll(items)
            notifyDataSetChanged()
        }

        class ViewHolder(
            private val view: View,
            private val onClick: (item: Item) -> Unit
        ) :
            RecyclerView.ViewHolder(view) {
            private val productTextView = view.findViewById<TextView>(R.id.product)
            private val hasProductTextView = view.findViewById<TextView>(R.id.has_product)

            fun bind(item: Item) {
                productTextView.text = item.product
                // Status comes from two flags. Subscribed and bound gives "소유됨", subscribed but
                // not bound gives "타PID에 바인딩됨", and not subscribed gives "구매안됨".
                hasProductTextView.text = if (item.isSubscribed) {
                    if (item.isBindingCurrentId) "소유됨" else "타PID에 바인딩됨"
                } else {
                    "구매안됨"
                }
                // The listener is set again on every bind, so a recycled row reports the item it
                // currently shows.
                itemView.setOnClickListener {
                    onClick(item)
                }
            }
        }

        data class Item(
            val product: String,
            val type: String,
            val purchaseToken: String? = null,
            val isSubscribed: Boolean = false,
            val isBindingCurrentId: Boolean = false,
        )
    }
}
