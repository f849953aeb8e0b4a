/*
 * Fills fish-lobby icon cells in a diff-based adapter from MobileGamesDetail items, all using one
 * layout. When a cell is tapped, the adapter passes that cell's item to the ClickHandler.
 */
package sgt.o8app.ui.game.fishLobby

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity

import com.sgt.apk.R
import com.silencedut.diffadapter.holder.BaseDiffViewHolder

import adapter.BaseDiffAdapter

import adapter.DiffItem

import game.menu.ClickHandler

import sgt.o8app.entity.MobileGamesDetail

class FishLobbyIconAdapter(
    private val activity: FragmentActivity,
    private val clickHandler: ClickHandler
) : BaseDiffAdapter(activity) {

    override fun onBindViewHolder(holder: BaseDiffViewHolder<out DiffItem<*>>, position: Int) {
        // Only FishGameIconViewHolder instances are bound; other holders are left as they are.
        if (holder is FishGameIconViewHolder) {
            val item = getDataList()[position]
            // Every list entry must be a MobileGamesDetail, because the cast throws otherwise.
            holder.updateItem(item as MobileGamesDetail, position)
            // The listener is set again on each bind, so a recycled view reports its current item
            // and not an earlier one.
            holder.itemView.setOnClickListener {
                clickHandler.onGameClick(item)
            }
        }
    }

    // The layout id doubles as the view type
    override fun getItemViewType(position: Int) = R.layout.item_fish_lobby_game_icon

    /**
     * viewType is ignored because only one layout exists.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseDiffViewHolder<MobileGamesDetail> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_fish_lobby_game_icon, parent, false)
        return FishGameIconViewHolder(view, this)
    }

    companion object
}
