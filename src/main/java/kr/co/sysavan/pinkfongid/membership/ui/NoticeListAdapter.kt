/*
 * Shows notices as rows whose HTML description opens and closes when the title or arrow is tapped.
 * The adapter keeps its own list, which setNotices replaces all at once before redrawing every
 * row. Each holder is rebound to one notice at a time and starts closed on every bind. Opening a
 * closed row sends that notice's id to the callback given at construction, then toggles it;
 * closing sends nothing.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.graphics.Color
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Notice

class NoticeListAdapter(
    private val onClickNotice: (id: String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val notices = mutableListOf<Notice>()

    init {
        // The list is still empty here, so the clear is skipped and only the full refresh runs.
        removeAllNotice()
    }

    private fun removeAllNotice() {
        if (notices.isNotEmpty()) {
            notices.clear()
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        NoticeViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.content_notice_item_view, parent, false),
            onClickNotice
        )

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        (holder as NoticeViewHolder).bind(notices[position])

    /**
     * A null list is treated as empty and clears every row. The items are added to the adapter's
     * own list, so adding to or removing from the caller's list later has no effect until this is
     * called again.
     */
    fun setNotices(items: List<Notice>?) {
        notices.clear()
        notices.addAll(items ?: emptyList())
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = notices.size

    class NoticeViewHolder(view: View, private val onClickNotice: (id: String) -> Unit) :
        RecyclerView.ViewHolder(view) {

        private val noticeItem: ConstraintLayout = view.findViewById(R.id.notice_item)
        private val noticeTitle: TextView = view.findViewById(R.id.notice_title)
        private val noticeDescription: TextView = view.findViewById(R.id.notice_description)
        private val noticeNarrow: ImageView = view.findViewById(R.id.notice_narrow)

        // Toggles the description open or closed and rotates the arrow to match.
        private val noticeClickListener = View.OnClickListener {
            // Any visibility other than VISIBLE counts as closed, so this branch opens the row.
            if (noticeDescription.visibility != View.VISIBLE) {
                noticeItem.setBackgroundColor(Color.parseColor("#FAFAFA"))
                noticeDescription.visibility = View.VISIBLE
                noticeNarrow.animate().apply {
                    duration = 200
                    rotation(180f)
                }
            } else {
                noticeItem.setBackgroundColor(Color.parseColor("#FFFFFF"))
                noticeDescription.visibility = View.GONE
                noticeNarrow.animate().apply {
                    duration = 200
                    rotation(0f)
                }
            }
        }

        fun bind(item: Notice) {
            noticeTitle.text = item.title
            // A recycled row may have been left open for another notice: each notice starts closed.
            noticeItem.setBackgroundColor(Color.parseColor("#FFFFFF"))
            noticeDescription.visibility = View.GONE
            // A rotation still running from an earlier toggle is cancelled first, so it cannot
            // finish after the reset and leave the arrow turned.
            noticeNarrow.animate().cancel()
            noticeNarrow.rotation = 0f
            noticeTitle.setOnClickListener {
                // This check runs before the toggle flips visibility, so the callback fires only
                // when the row is opening.
                if (noticeDescription.visibility != View.VISIBLE) {
                    onClickNotice.invoke("${item.id}")
                }
                noticeClickListener.onClick(it)
            }

            noticeNarrow.setOnClickListener {
                if (noticeDescription.visibility != View.VISIBLE) {
                    onClickNotice.invoke("${item.id}")
                }
                noticeClickListener.onClick(it)
            }

            // The description is set while it is still hidden and appears once the row is opened.
            noticeDescription.text = Html.fromHtml(item.description, Html.FROM_HTML_MODE_LEGACY)
        }
    }
}
