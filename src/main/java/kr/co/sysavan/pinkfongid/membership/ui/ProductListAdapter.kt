/*
 * Shows products in a RecyclerView. setItems replaces the whole list and redraws every row, and
 * onBindViewHolder fills a row's views from its product and wires the row's click to the onClick
 * given at construction.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product

/**
 * The page's products: thumbnail, title, price and badge; a click hands the product on.
 */
class ProductListAdapter<T : Product>(private val onClick: (T) -> Unit) :
    RecyclerView.Adapter<ProductListAdapter.ViewHolder>() {

    private val items = mutableListOf<T>()

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(items: List<T>) {
        // The adapter keeps its own copy, so later changes to the caller's list show only after
        // another setItems.
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.content_product_item, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val product = items[position]
        holder.title.text = product.title
        // A product with no inApp data gets an empty price.
        holder.price.text = product.inApp?.price.orEmpty()
        holder.badge.text = product.badge.orEmpty()
        // The badge is hidden both when it is absent and when it holds Badge.None's value; any
        // other string shows.
        holder.badge.visibility =
            if (product.badge == null || product.badge == Product.Badge.None.value) View.GONE else View.VISIBLE
        Glide.with(holder.thumbnail).load(product.thumbnail?.medium)
            .placeholder(R.drawable.popup_loading).into(holder.thumbnail)
        // Each bind sets a new listener, so a recycled row always reports the product it now
        // shows.
        holder.itemView.setOnClickListener { onClick(product) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = view.findViewById(R.id.product_thumbnail)
        val title: TextView = view.findViewById(R.id.product_title)
        val price: TextView = view.findViewById(R.id.product_price)
        val badge: TextView = view.findViewById(R.id.product_badge)
    }
}
