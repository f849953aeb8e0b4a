/*
 * Feeds award entries into a RecyclerView from its own copy of the list, so later changes to the
 * caller's list show only after setItems. Each row is inflated from one layout and scaled by the
 * screen scale. It is then bound with a date, award text, a Glide-loaded icon and a distribution
 * marker group.
 */
package sgt.o8app.ui.bank.sub

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.sgt.apk.R
import app.util.ScreenScale
import sgt.o8app.ui.common.ViewScaler

class SubAwardAdapter(
    list: List<SubAward>
) : RecyclerView.Adapter<SubAwardAdapter.AwardViewHolder>() {

    private val items = mutableListOf<SubAward>()

    inner class AwardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val date = itemView.findViewById<TextView>(R.id.tv_date)
        private val icon = itemView.findViewById<ImageView>(R.id.iv_icon)
        private val content = itemView.findViewById<TextView>(R.id.tv_content)
        private val distributeGroup = itemView.findViewById<Group>(R.id.gp_distribute)

        fun getDate() = date

        fun getContent() = content

        fun getIcon() = icon

        fun getDistributeGroup() = distributeGroup
    }

    /**
     * Replaces the whole contents and redraws every row, with no per-item diffing.
     */
    fun setItems(list: List<SubAward>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    init {
        items.addAll(list)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AwardViewHolder = AwardViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.sub_award_item, parent, false).also {
            ViewScaler.scaleViewHierarchy(it, ScreenScale.getScale())
        }
    )

    override fun onBindViewHolder(holder: AwardViewHolder, position: Int) {
        val item = items[position]

        // The placeholder shows until the image arrives, and a recycled row starts a fresh load
        // for its new position.
        Glide.with(holder.getIcon())
            .load(item.getIconUrl())
            .placeholder(R.drawable.sub_loading_box)
            .into(holder.getIcon())

        holder.getDate().text = item.getDate()
        holder.getContent().text = item.getAward()

        // INVISIBLE rather than GONE keeps the group's layout space, so rows with and without the
        // marker keep the same shape.
        holder.getDistributeGroup().visibility = if (item.getDistribute()) View.VISIBLE else View.INVISIBLE
    }

    override fun getItemCount(): Int = items.size
}
