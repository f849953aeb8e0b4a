/*
 * Shows up to three leaderboard rows in a RecyclerView. setRankList replaces the whole list and
 * redraws every row. Each row uses data binding to set the player name and score, and picks a
 * medal image from the row's position.
 */
package sgt.o8app.ui.game.fishLobby

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import app.ui.binding.FishLobbyRankBinding

import com.sgt.apk.R

class FishLobbyRankAdapter(): RecyclerView.Adapter<FishLobbyRankAdapter.FishLobbyRankViewHolder>() {

    data class FishLobbyRankData(
        val playerName: String,
        val score: String
    )

    /**
     * Null means the list shows no rows.
     */
    private var rankList: List<FishLobbyRankData>? = null

    @SuppressLint("NotifyDataSetChanged")
    fun setRankList(list: List<FishLobbyRankData>?) {
        rankList = list
        // A full refresh is used because no diff is computed between the old list and the new one.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FishLobbyRankViewHolder {
        val binding: FishLobbyRankBinding = DataBindingUtil.inflate(
            LayoutInflater.from(parent.context),
            R.layout.item_fish_lobby_rank,
            parent,
            false
        )
        return FishLobbyRankViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return rankList?.size ?: 0
    }

    override fun onBindViewHolder(holder: FishLobbyRankViewHolder, position: Int) {
        rankList?.let {
            // The list is non-null whenever rows exist, because getItemCount reports 0 for null.
            holder.bind(it[position])
        }
    }

    inner class FishLobbyRankViewHolder(
        private val mBinding: FishLobbyRankBinding
    ): RecyclerView.ViewHolder(mBinding.root) {

        fun bind(data: FishLobbyRankData) {
            mBinding.tvPlayerName.text = data.playerName
            mBinding.tvScore.text = data.score
            // Positions 0, 1 and 2 get the first, second and third medal images. A fourth row
            // throws, so callers must pass at most three entries.
            val imageId = when(layoutPosition) {
                0 -> R.drawable.ic_fish_lobby_rank_no1
                1 -> R.drawable.ic_fish_lobby_rank_no2
                2 -> R.drawable.ic_fish_lobby_rank_no3
                else -> throw IllegalArgumentException("position must <= 3")
            }

            mBinding.ivRank.setImageResource(imageId)
        }
    }

}
