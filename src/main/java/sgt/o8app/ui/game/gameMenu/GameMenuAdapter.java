package sgt.o8app.ui.game.gameMenu;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.silencedut.diffadapter.holder.BaseDiffViewHolder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import adapter.BaseDiffAdapter;
import adapter.DiffItem;
import game.menu.ItemClickDelegate;
import listener.GameItemListener;
import sgt.o8app.main.GameIconMapping;
import sgt.o8app.ui.game.GameMenuFragment;

/**
 * The game menu's grid: the current tab's games (night08 event games first on the 1:1 tab), those
 * of one game room (category) when a room is chosen. Cell clicks go to the menu's GameItemListener:
 * download and update cells to onGameActionClick, the machine button to onSeatClick, the rest to
 * onGameClick.
 */
public class GameMenuAdapter extends BaseDiffAdapter implements ItemClickDelegate {

    private final GameItemListener listener;
    private final Map<GameMenuFragment.GameMenuTabDefine, List<GameMenuItem>> tabItems =
            new EnumMap<>(GameMenuFragment.GameMenuTabDefine.class);
    private List<GameMenuItem> nightItems = new ArrayList<>();
    private final List<GameMenuItem> shownItems = new ArrayList<>();
    private GameMenuFragment.GameMenuTabDefine currentTab = GameMenuFragment.GameMenuTabDefine.One2One;
    private int gameRoom;
    private int firstVisible;
    private int lastVisible = -1;

    public GameMenuAdapter(Fragment fragment, double scale, GameItemListener listener) {
        super(fragment.requireActivity());
        this.listener = listener;
        GameMenuManager.getInstance().setCellRedraw(this::redraw);
    }

    /** Redraws one part of the item's cell when the grid shows it. */
    private void redraw(GameMenuItem item, String part) {
        int position = getDataList().indexOf(item);
        if (position != -1) {
            notifyItemChanged(position, part);
        }
    }

    public void setTabItems(GameMenuFragment.GameMenuTabDefine tab, List<GameMenuItem> items) {
        tabItems.put(tab, items);
    }

    /** New items for a tab; shown at once when it is the current tab. */
    public void updateTabItems(GameMenuFragment.GameMenuTabDefine tab, List<GameMenuItem> items) {
        tabItems.put(tab, items);
        if (tab == currentTab) {
            refresh();
        }
    }

    public void setNightItems(List<GameMenuItem> items) {
        nightItems = items;
    }

    public void setCurrentTab(GameMenuFragment.GameMenuTabDefine tab) {
        currentTab = tab;
        refresh();
    }

    /** 0: every room, else the games of that room (the icon details' order, 1-5 as the type filters). */
    public void setGameRoom(int room) {
        gameRoom = room;
        refresh();
    }

    private void refresh() {
        shownItems.clear();
        if (currentTab == GameMenuFragment.GameMenuTabDefine.One2One) {
            addInRoom(nightItems);
        }
        List<GameMenuItem> items = tabItems.get(currentTab);
        if (items != null) {
            addInRoom(items);
        }
        setDataList(shownItems);
    }

    private void addInRoom(List<GameMenuItem> items) {
        for (GameMenuItem item : items) {
            if (gameRoom == 0 || GameIconMapping.getOrder(item.gameId) == gameRoom) {
                shownItems.add(item);
            }
        }
    }

    /** The cells the grid shows now (first to last visible position). */
    public void onVisibleRangeChanged(int first, int last) {
        firstVisible = first;
        lastVisible = last;
    }

    public List<GameMenuItem> getVisibleItems() {
        List<GameMenuItem> list = new ArrayList<>();
        List<DiffItem<?>> data = getDataList();
        for (int i = Math.max(firstVisible, 0); i <= lastVisible && i < data.size(); i++) {
            list.add((GameMenuItem) data.get(i));
        }
        return list;
    }

    @NonNull
    @Override
    public BaseDiffViewHolder<? extends DiffItem<?>> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BaseDiffViewHolder<? extends DiffItem<?>> holder = super.onCreateViewHolder(parent, viewType);
        if (holder instanceof GameMenuItemViewHolder) {
            ((GameMenuItemViewHolder) holder).setItemClickDelegate(this);
        } else if (holder instanceof NightItemViewHolder) {
            ((NightItemViewHolder) holder).setItemClickDelegate(this);
        }
        return holder;
    }

    @Override
    public void onItemClick(GameMenuItem item) {
        if (item.layoutType == GameMenuFragment.MenuType.DOWNLOAD_BUTTON
                || item.layoutType == GameMenuFragment.MenuType.UPDATE_BUTTON) {
            listener.onGameActionClick(item);
        } else {
            listener.onGameClick(item);
        }
    }

    @Override
    public void onItemDetail(GameMenuItem item) {
        listener.onGameClick(item);
    }

    @Override
    public void onMachineClick(GameMenuItem item) {
        listener.onSeatClick(item);
    }

    @Override
    public void onJpClick() {
        listener.onJpIntroClick();
    }
}
