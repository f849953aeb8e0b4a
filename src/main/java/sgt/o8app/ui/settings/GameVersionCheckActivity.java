/*
 * Lists the installed game modules as a two-column grid, each cell showing a remote icon and the
 * installed version, and lets the user delete a game's files. loadGameList merges the menu items
 * with the regular and extra game infos, adding a menu item for any game still missing. It asks
 * the updator for each game's version and keeps only games that have one. A delete button checks
 * that the game is not currently running, then opens a confirmation dialog. DeleteConfirmListener
 * removes the game's directory under modules/resource, tells the updator the module is gone, and
 * drops the row from the shared gameItems list through the adapter.
 */
package sgt.o8app.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseDialogActivity;

import app.util.Logger;
import app.util.ScreenScale;

import com.bumptech.glide.Glide;
import com.sgt.apk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sgt.o8app.main.GameIconMapping;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.ViewScaler;
import sgt.o8app.ui.game.GameActivity;
import sgt.o8app.ui.game.gameMenu.GameMenuItem;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.GameInfo;
import sgt.utils.website.updator.GameFileManager;

import listener.ClickListenerAdapter;

public class GameVersionCheckActivity extends BaseDialogActivity {
    private TextView environmentText = null;
    private RecyclerView gameListView = null;
    private GameListAdapter listAdapter;
    /**
     * One row of the grid; version holds either the installed version or the "file unavailable"
     * string.
     */
    private static class GameItem {
        public int gameId;
        public String name;
        public String version;
    }
    /**
     * The same list instance becomes the adapter's items, so removing a row through the adapter
     * also removes it from this list.
     */
    private List<GameItem> gameItems = new ArrayList<GameItem>();
    /**
     * Combined with the external files directory and the game id, this gives each game's folder,
     * for example <external files dir>/modules/resource/game_123.
     */
    private String resourceDir = "modules/resource/";
    private String filePrefix = "game_";

    private TextView emptyView = null;

    private View.OnClickListener backClickListener = new ClickListenerAdapter() {
        @Override
        public void onViewClick(View view) {
            if(view.getId() == R.id.common_dialog_fragment_topbar_btn_back) {
                finish();
                overridePendingTransition(0, 0);
            }
        }
    };

    @Override
    protected String getPageTag() {
        return this.getClass().getName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_game_version_check;
    }

    private void initTitleBar () {
        setTitleText(getString(R.string.option_gameDownloadList));
        this.setBackClickListener(backClickListener);
    }

    /**
     * Builds gameItems once from the menu and game info data, then either attaches the adapter or
     * shows the empty view.
     */
    private void loadGameList () {

        GameFileManager fileManager = WebsiteFacade.getInstance().getUpdator();

        // Copying lets missing games be appended without changing the list held by
        // GameMenuManager.
        List<GameMenuItem> gameMenuItems = new ArrayList<>(GameMenuManager.getInstance().getMenuItems());
        List<GameInfo> gameInfoList = GameMenuManager.getInstance().getGameInfos();

        // Adds a menu item for any game info whose id has no menu item yet, so every known game is
        // checked for an installed version.
        for (GameInfo _gi : gameInfoList) {
            boolean hasItem = false;
            for (GameMenuItem _gmi : gameMenuItems) {
                if (_gi.gameId == _gmi.gameId) {
                    hasItem = true;
                    break;
                }
            }
            if (!hasItem) {
                gameMenuItems.add(GameMenuManager.getInstance().createMenuItem(_gi.gameId, _gi.gameKey));
            }
        }

        //加入gameinfo缺少的遊戲
        List<GameInfo> gameInfos = GameMenuManager.getInstance().getExtraGameInfos();
        for (GameInfo info : gameInfos) {
            boolean hasEntry = false;
            for (GameMenuItem menuItem : gameMenuItems) {
                if (info.gameId == menuItem.gameId) {
                    hasEntry = true;
                    break;
                }
            }
            if (!hasEntry) {
                gameMenuItems.add(GameMenuManager.getInstance().createMenuItem(info.gameId, info.gameKey));

            }

        }
        // The version lookup uses the normalized game id as the module id, while the stored gameId
        // stays the raw one used for the icon URL and the folder name.
        for(GameMenuItem gameMenuItem : gameMenuItems) {
            GameItem gameItem = new GameItem();

            String gameVersion = fileManager.checkGameVersion(
                                Integer.toString(GameIconMapping.normalizeGameId(gameMenuItem.gameInfo.gameId))
                            );

            // A null version is replaced by the unavailable string, and such games are then left
            // out at the equality check below, so the grid shows only games that have an installed
            // version.
            gameVersion = gameVersion == null ? getString(R.string.action_file_unavaliable) : gameVersion;

            gameItem.name = gameMenuItem.gameInfo.gameName;
            gameItem.version = gameVersion;
            gameItem.gameId = gameMenuItem.gameInfo.gameId;

            if(!gameItem.version.equals(getString(R.string.action_file_unavaliable))) {
                gameItems.add(gameItem);
            }
        }
        if(gameItems.size() > 0){
            emptyView.setVisibility(View.GONE);

            // Two columns per row; a vertical divider decoration is added once, since this method
            // runs only from init.
            GridLayoutManager layoutManager = new GridLayoutManager(this,2);
            listAdapter = new GameListAdapter(this,gameItems);
            gameListView.setLayoutManager(layoutManager);
            gameListView.setAdapter(listAdapter);
            listAdapter.notifyDataSetChanged();
            gameListView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        }else{
            emptyView.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Views must be looked up before loadGameList, which switches emptyView and gameListView.
     */
    private void init() {
        initTitleBar();
        environmentText = (TextView)findViewById(R.id.gameVersionCheck_tv_Environment);
        gameListView = (RecyclerView) findViewById(R.id.gameVersionCheck_lv_list);
        emptyView = (TextView) findViewById(R.id.gameVersionCheck_tv_nobody);
        loadGameList();

    }
    public class GameListAdapter extends RecyclerView.Adapter<GameListAdapter.ItemViewHolder> implements View.OnClickListener {


        /**
         * Removes the row from the shared list, notifies the grid, and shows the empty view once
         * the last row is gone.
         */
        public void removeItem(int index){

            items.remove(index);

            notifyItemRemoved(index);
            notifyItemRangeChanged( index, items.size() - index + 1 );

            if(items.size() == 0){
                emptyView.setVisibility(View.VISIBLE);
            }
        }


        /**
         * Holds the icon, delete button and version text of one grid cell.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            private ImageView gameIcon,deleteButton;
            private TextView versionText;

            private ItemViewHolder (View itemView) {
                super(itemView);
                this.gameIcon = (ImageView) itemView.findViewById(R.id.game_version_tv_gameName);

                this.deleteButton = (ImageView)itemView.findViewById(R.id.listGame_iv_delete);
                this.versionText = (TextView) itemView.findViewById(R.id.game_version_tv_gameVersion);

            }
        }
        private LayoutInflater inflater;
        private List<GameItem> items;

        private GameListAdapter(Context context, List<GameItem> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }


        @Override
        public void onClick(View v) {

        }


        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public GameListAdapter.ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View root = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.game_version_check_list_item
                    ,viewGroup
                    ,false
            );

            final GameListAdapter.ItemViewHolder itemViewHolder = new GameListAdapter.ItemViewHolder(root);

            // Each new cell is scaled by the global screen scale before it is bound.
            ViewScaler.scaleViewHierarchy(root, ScreenScale.getScale());
            return itemViewHolder;
        }

        @Override
        public void onBindViewHolder(GameListAdapter.ItemViewHolder itemViewHolder, int position) {

            GameItem gameMenuItem = items.get(position);

            itemViewHolder.versionText.setText(String.valueOf(gameMenuItem.version));

            // The icon is fetched from the site URL returned for type 2, under
            // GameMaterials/android, as <gameId>_0.png; Glide shows a loading placeholder and an
            // error image on failure.
            String gameIconURL = WebsiteFacade.getInstance().getUrl( 2)
                    +  "/Html/UploadFiles/GameMaterials/android/" + gameMenuItem.gameId + "_0.png";

            Glide.with(GameVersionCheckActivity.this.getApplication())
                    .load(gameIconURL)
                    .placeholder(R.drawable.menu_icon_img_loading_o)
                    .error(R.drawable.menu_icon_img_loading_x)
                    .into(itemViewHolder.gameIcon);

            // The click handler keeps the item and position from bind time.
            final GameItem clickItem = gameItems.get(position);

            itemViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deleting the game that GameActivity is currently running is refused with a
                    // warning dialog instead.
                    GameActivity playingGameActivity = GameActivity.getGameActivity();
                    if (playingGameActivity != null) {
                        if (playingGameActivity.getGameId() == clickItem.gameId) {
                            showPlayingWarning(getString(R.string.game_version_playgameing_can_not_delete)
                                    ,"");
                            return;
                        }
                    }

                    String name = clickItem.name;
                    String message = getString(R.string.dialog_message_delete, new Object[]{name});
                    String title = "";
                    showDeleteDialog(message, title, position);
                }
            });


        }
    }

    /**
     * Does nothing while the activity is finishing or another dialog is already showing. The
     * position is passed to the confirm listener so the right button knows which row to delete.
     */
    public void showDeleteDialog(String message, String title, int position) {
        if (this.isFinishing()) return;
        if (this.isDialogShowing()) return;

        CommonDialog dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
        dialog.setTitleHtml(message);
        dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
        dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
        dialog.setRightButtonIcon(R.drawable.common_dialog_text_delete, R.drawable.common_btn_yell);
        dialog.setListener(new DeleteConfirmListener(position));
        dialog.show();
    }

    /**
     * Shows a single-button warning that only dismisses itself; it has the same guards as
     * showDeleteDialog.
     */
    public void showPlayingWarning(String message, String title) {
        if (this.isFinishing()) return;
        if (this.isDialogShowing()) return;

        CommonDialog dialog = this.showCommonDialog(this, CommonDialog.Style.SINGLE);
        dialog.setTitleHtml(message);
        dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
        dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
        dialog.setListener(new CommonDialog.NoOpButtonListener() {
            @Override public void onSingleClick() {
                dismissDialog();
            }
        });
        dialog.show();
    }


    /**
     * Remembers which row the dialog was opened for; the left button only dismisses, and the right
     * button deletes.
     */
    private class DeleteConfirmListener extends CommonDialog.NoOpButtonListener {
        private int position;

        public DeleteConfirmListener(int position) {
            this.position = position;
        }

        @Override
        public void onLeftClick() {
            super.onLeftClick();
            dismissDialog();
        }

        @Override
        public void onRightClick() {
            super.onRightClick();
            dismissDialog();

            // A position of -1 means no row is attached, and nothing is deleted.
            if (position != -1) {
                GameItem deleteItem = gameItems.get(position);
                // Rows already marked unavailable have nothing to delete.
                if (deleteItem.version.equals(getString(R.string.action_file_unavaliable))) {
                    return;
                }

                File deleteDir = GameVersionCheckActivity.this.getExternalFilesDir(null);
                String deleteDirPath = deleteDir.getPath();
                String fileSeparator = File.separator;

                Logger.error("",deleteDirPath + fileSeparator + resourceDir + filePrefix + deleteItem.gameId);

                File removeDir = new File(deleteDirPath + fileSeparator + resourceDir + filePrefix + deleteItem.gameId);
                // The updator is told about the removal only after the whole folder was deleted;
                // if any file fails, the row and module state stay unchanged.
                if (deleteRecursive(removeDir)) {
                    WebsiteFacade.getInstance().getUpdator().removeModule(Integer.toString(GameIconMapping.normalizeGameId(deleteItem.gameId)));
                    // Marks every row with the same game id as unavailable before the clicked row
                    // is removed.
                    for(int i = 0; i < gameItems.size(); i++) {
                         GameItem item = gameItems.get(i);
                        if (deleteItem.gameId == item.gameId) {
                            item.version = getString(R.string.action_file_unavaliable);
                            gameItems.set(i, item);
                        }
                    }
                    // Goes through the adapter so the grid is notified; because the lists are
                    // shared, this also shrinks gameItems.
                    listAdapter.removeItem(position);
                }
            }
        }

        /**
         * Deletes children before their parent, since File.delete fails on a non-empty directory.
         * It stops at the first failure, which can leave part of the tree deleted.
         */
        private boolean deleteRecursive(File path) {
            if (path.isDirectory()) {
                File[] file = path.listFiles();
                for (int i = 0; i < file.length; i++) {
                    if (!deleteRecursive(file[i])) {
                        return false;
                    }
                }
            }
            return path.delete();
        }
    }

    @Override
    protected void onAfterCreate() {
        super.onAfterCreate();
        // Views and the list are built only after the base class has finished its own setup.
        init();
    }

    @Override
    protected void onResumed() {
        showMessage("main_clear_data_page");
    }
}
