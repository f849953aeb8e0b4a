/*
 * Drives a screen that brings every resource game module up to date and can then remove them all.
 * Pressing start checks each game in the resource list: modules already at the newest version are
 * counted at once, and the rest are handed to ModuleManager for download. Each finished download
 * comes back through onUpdateComplete and adds to the same counter. When the counter equals the
 * list size, the version list and remove button are shown. Removal asks for confirmation first,
 * then removes every listed module and resets the counter and controls so start can run again.
 */
package sgt.o8app.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseDialogActivity;

import app.util.ScreenScale;

import com.sgt.apk.R;

import java.io.File;
import java.util.List;

import sgt.o8app.main.GameIconMapping;
import sgt.o8app.main.ModuleManager;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.game.gameMenu.GameMenuItem;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.GameInfo;
import sgt.utils.website.updator.GameFileManager;
import sgt.utils.website.updator.ModuleUpdateListener;
import sgt.utils.website.updator.ModuleVersionState;

public class GameVersionActivity extends BaseDialogActivity implements ModuleUpdateListener {

    private Button startButton = null;
    private Button removeButton = null;
    private TextView currentStateText = null;
    private TextView allStateText = null;
    /**
     * Number of listed modules known to be current, from both the start-button scan and completion
     * callbacks. The screen treats the job as finished only when this equals gameList.size(). For
     * example, with 3 games where 1 is already newest, the scan sets it to 1 and two completions
     * raise it to 3.
     */
    private int downloadCount = 0;
    /**
     * Read once when the activity is constructed. The same list instance is given to
     * VersionAdapter, so the rows and the counter always refer to the same games.
     */
    private List<GameInfo> gameList = GameMenuManager.getInstance().getResourceGameInfos();
    private ListView versionListView = null;
    private VersionAdapter versionAdapter = null;
    private TextView gameNameTitle = null;
    private TextView gameVersionTitle = null;
    /**
     * Holds the last delete confirmation so dialogListener can dismiss it; stays null until
     * showDeleteDialog runs.
     */
    private CommonDialog dialog = null;


    @Override
    protected String getPageTag() {
        return getClass().getName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_game_version;
    }

    /**
     * The version list starts hidden and is only revealed once every module has been counted as
     * ready.
     */
    private void initViews() {

        startButton = (Button) findViewById(R.id.download_btn_start);
        removeButton = (Button) findViewById(R.id.download_btn_remove);
        allStateText = (TextView) findViewById(R.id.download_state_all);
        currentStateText = (TextView) findViewById(R.id.download_state_current);
        gameNameTitle = (TextView) findViewById(R.id.download_tv_title_gameName);
        gameVersionTitle = (TextView) findViewById(R.id.download_tv_title_gameVersion);
        versionListView = (ListView) findViewById(R.id.download_version_list);
        versionAdapter = new VersionAdapter(this, gameList);
        versionListView.setAdapter(versionAdapter);
        versionListView.setVisibility(View.GONE);
        startButton.setOnClickListener(clickListener);
        removeButton.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // The top bar's back button also uses this listener (see initTitleBar).
                // overridePendingTransition(0, 0) closes the screen without an animation.
                case R.id.common_dialog_fragment_topbar_btn_back:
                    finish();
                    overridePendingTransition(0, 0);
                    break;
                case R.id.download_btn_start:
                    // Disabling start keeps a second press from counting the already-newest
                    // modules again and pushing downloadCount past the list size. It is re-enabled
                    // only after a successful removal.
                    startButton.setEnabled(false);
                    currentStateText.setVisibility(View.VISIBLE);
                    allStateText.setVisibility(View.VISIBLE);
                    for (GameInfo gameInfo : gameList) {
                        // Module ids are the decimal string of the normalized game id; the same
                        // conversion is used for downloads, removal and isListedModule, so
                        // callbacks can be matched back to this list.
                        ModuleVersionState state = WebsiteFacade.getInstance().getUpdator().getModuleState(Integer.toString(GameIconMapping.normalizeGameId(gameInfo.gameId)));
                        if (state == ModuleVersionState.newest) {
                            downloadCount++;
                            allStateText.setText(String.format(getResources().getString(R.string.game_resources_download_state),
                                    downloadCount, gameList.size()));
                            // Covers the case where every module was already newest, so no
                            // completion callback will ever arrive to reveal the list.
                            if (downloadCount == gameList.size()) {
                                currentStateText.setText("");
                                removeButton.setVisibility(View.VISIBLE);
                                versionListView.setVisibility(View.VISIBLE);
                                gameNameTitle.setText(R.string.game_resources_name);
                                gameVersionTitle.setText(R.string.game_resources_version);
                            }
                        } else if (state == ModuleVersionState.noDownloads
                                ||
                                state == ModuleVersionState.needUpdate) {
                            // Starts a download without counting it here; the count rises later in
                            // onUpdateComplete. States other than the three checked are neither
                            // counted nor downloaded.
                            ModuleManager.downloadModule(Integer.toString(GameIconMapping.normalizeGameId(gameInfo.gameId)));
                        }
                    }
                    break;
                case R.id.download_btn_remove:
                    showDeleteDialog(getString(R.string.game_resources_delete_check));
                    break;
            }
        }
    };

    /**
     * Only the right (delete) button does any work; the other two only close the dialog.
     */
    private CommonDialog.NoOpButtonListener dialogListener = new CommonDialog.NoOpButtonListener() {
        @Override
        public void onSingleClick() {
            if (dialog != null) {
                dialog.dismiss();
            }

        }

        @Override
        public void onLeftClick() {
            if (dialog != null) {
                dialog.dismiss();
            }

        }

        @Override
        public void onRightClick() {
            if (dialog != null) {
                dialog.dismiss();
                allStateText.setText(R.string.game_resources_deleting);
                // Modules live under the app's external files directory, in modules/resource.
                File moduleDir = getExternalFilesDir(null);
                File removeFile = new File(moduleDir.getPath() + "/modules/resource");
                // removeModule is called per game only when the tree check passes; otherwise a
                // short toast is shown and the counter and controls keep their current state.
                if (checkTreeDeletable(removeFile)) {
                    for (GameInfo gameInfo : gameList) {
                        WebsiteFacade.getInstance().getUpdator().removeModule(Integer.toString(GameIconMapping.normalizeGameId(gameInfo.gameId)));
                    }
                    allStateText.setText(R.string.game_resources_delete_done);
                    // Resetting the counter to zero lets a later start press count from scratch.
                    downloadCount = 0;
                    versionListView.setVisibility(View.GONE);
                    removeButton.setVisibility(View.GONE);
                    startButton.setEnabled(true);
                } else {
                    Toast.makeText(GameVersionActivity.this, "失敗...", Toast.LENGTH_SHORT).show();
                }

            }

        }
    };

    // Walks the directory tree; files are not deleted here.
    private boolean checkTreeDeletable(File path) {
        // Stays true unless a recursive call on a directory entry reports false; plain files and
        // empty directories contribute true.
        boolean result = true;
        if (path.isDirectory()) {
            File[] entry = path.listFiles();
            for (int i = 0; i < entry.length; i++) {
                if (!checkTreeDeletable(entry[i])) {
                    return false;
                }
            }
        }
        return result;
    }

    /**
     * Shows one row per resource game, with its name and the installed version reported by the
     * updator.
     */
    private class VersionAdapter extends BaseAdapter {
        GameFileManager updator = WebsiteFacade.getInstance().getUpdator();
        private List<GameInfo> items;
        private final LayoutInflater inflater;

        public VersionAdapter(Context context, List<GameInfo> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final ViewHolder holder;
            // Inflates a row only when no recycled view is offered; recycled rows reuse the holder
            // stored in the view tag.
            if (view == null) {
                view = inflater.inflate(R.layout.qa_game_version, viewGroup, false);
                holder = new ViewHolder(
                        (TextView) view.findViewById(R.id.game_version_tv_gameId),
                        (TextView) view.findViewById(R.id.game_version_tv_gameVersion)
                );
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.gameIdView.setText(String.valueOf(items.get(position).gameName));
            // The version is looked up with the raw gameId string, not the normalized id used
            // elsewhere on this screen.
            holder.versionView.setText(updator.checkGameVersion(String.valueOf(items.get(position).gameId)));
            return view;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }


    }

    public class ViewHolder {
        TextView gameIdView;
        TextView versionView;

        public ViewHolder(TextView gameId, TextView version) {
            this.gameIdView = gameId;
            this.versionView = version;
        }
    }

    /**
     * The title bar is set up first so its back button gets clickListener. The views must exist
     * before registering as a download listener, because callbacks write to them. The counter text
     * starts as 0 of the list size.
     */
    @Override
    protected void onAfterCreate() {
        initTitleBar();
        initViews();
        ModuleManager.addDownloadListener(this);
        allStateText.setText(String.format(getResources().getString(R.string.game_resources_download_state),
                0, gameList.size()));
    }

    @Override
    public void onUpdateStart(String moduleId) {

    }

    @Override
    public void onUpdateError(String moduleId, int errorCode) {
    }

    @Override
    public void onUpdateComplete(String moduleId) {
        // Completions for modules outside the resource list are ignored, so they cannot push the
        // counter to the list size.
        if (!isListedModule(moduleId)) {
            return;
        }
        // The counter and views are changed only inside the posted Runnable, so all updates happen
        // on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                downloadCount++;
                allStateText.setText(String.format(getResources().getString(R.string.game_resources_download_state),
                        downloadCount, gameList.size()));
                if (downloadCount == gameList.size()) {
                    currentStateText.setText("");
                    removeButton.setVisibility(View.VISIBLE);
                    versionListView.setVisibility(View.VISIBLE);
                    gameNameTitle.setText(R.string.game_resources_name);
                    gameVersionTitle.setText(R.string.game_resources_version);
                }
            }
        });

    }

    @Override
    public void onUpdateProgress(String gameId, int percent) {
        // The game name comes from the first menu item for the numeric id; an empty name is shown
        // when there is no such item.
        runOnUiThread(new Runnable() {
            public void run() {
                List<GameMenuItem> menuItemList = GameMenuManager.getInstance().getItemsByGame(Integer.parseInt(gameId));
                String gameName = menuItemList.isEmpty() ? "" : menuItemList.get(0).gameName;
                currentStateText.setText(String.format(getResources().getString(R.string.game_resources_downloading), gameName, percent));
            }
        });
    }

    /**
     * Compares the callback's module id against each listed game using the same normalized-id
     * string that was used to start the downloads.
     */
    private boolean isListedModule(String moduleId) {
        for (GameInfo gameInfo : gameList) {
            if (Integer.toString(GameIconMapping.normalizeGameId(gameInfo.gameId)).equals(moduleId)) {
                return true;
            }
        }
        return false;
    }

    private void initTitleBar() {
        setTitleResId(R.string.game_resources_version);
        setBackClickListener(clickListener);
    }

    /**
     * Each call builds a new dialog and overwrites the dialog field that dialogListener dismisses.
     */
    private void showDeleteDialog(String message) {
        dialog = new CommonDialog(this, CommonDialog.Style.SINGLE, ScreenScale.getScale());
        dialog.setTitleHtml(message);
        dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
        dialog.setRightButtonIcon(R.drawable.common_dialog_text_delete, R.drawable.common_btn_yell);
        dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
        dialog.setListener(dialogListener);
        dialog.show();
    }
}
