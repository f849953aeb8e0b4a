/*
 * Prepares and launches a game session while a progress indicator is shown. onAfterCreate reads
 * the intent extras into fields and requests an encryption key. That callback then requests group
 * info, and the group callback posts a GameJoinTask to the main looper. The task waits until no
 * GameActivity remains, builds a JSON config, loads the game's native library, starts GameActivity
 * and sets up GameMenuFragment. Any failure stores a message in errorMessage and shows it 1500 ms
 * later in a dialog whose button finishes this activity.
 */
package sgt.o8app.ui.game;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.more.laozi.MyApp;
import com.sgt.apk.R;

import java.io.File;

import org.json.JSONObject;

import app.util.DeviceInfo;
import app.util.Logger;
import sgt.communication.socket.AuthKeyAndIPManager;
import sgt.communication.socket.GamePortDefenseManager;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.CrashDumpUploader;
import sgt.o8app.main.GameIconMapping;
import sgt.o8app.main.GameLauncher;
import sgt.o8app.ui.MainActivityBase;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.game.GameActivity.JoinType;
import sgt.o8app.ui.game.gameMenu.GameMenuItem;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;
import sgt.utils.loader.GameLoader;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.EncryptionKeyRequest;
import sgt.utils.website.request.GetGroupRequest;
import sgt.utils.website.updator.GameFileManager;

/**
 * 遊戲前準備頁面
 */
public class LoadingActivity extends MainActivityBase {

    /**
     * Static handler on the main looper. Every retry, join task and delayed error display is
     * posted through it, so that UI work runs on the main thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * These defaults match the defaults used when onAfterCreate reads the intent extras. The
     * network callbacks and GameJoinTask read these fields later.
     */
    private int gameId = -1;
    private int groupId = -1;
    private int userIndex = -1;
    private int joinType = JoinType.NORMAL.ordinal();
    private int seatNumber = -1;
    /**
     * Filled in by the encryption-key response before the group request is sent, then handed to
     * GameMenuFragment.initGame.
     */
    private String encryptionKey = "";
    /**
     * When this is empty, showErrorRunnable finishes the activity without showing a dialog.
     */
    private String errorMessage = "";
    private int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    private int pageIndex = 3;

    /**
     * Button handler for every error dialog: it always finishes this activity, and when pageIndex
     * is 8 it first returns to NewMainActivity.
     */
    private CommonDialog.NoOpButtonListener exitListener = new CommonDialog.NoOpButtonListener() {
        @Override
        public void onSingleClick() {
            dismissDialog();
            if(pageIndex == 8 ) {
                Intent intent = new Intent(LoadingActivity.this, NewMainActivity.class);
                // CLEAR_TOP together with SINGLE_TOP reuses an existing NewMainActivity and
                // removes the activities above it, instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
        }
    };
    /**
     * 加入遊戲加密key的回傳
     */
    private EncryptionKeyRequest.EncryptionKeyListener encryptionKeyCallback = new EncryptionKeyRequest.EncryptionKeyListener() {
        @Override
        public void onError(String message) {
            Logger.error("GameInfo", "GameID: " + gameId + " ,GroupID: " + groupId + " ,MemberID: "
                    + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " receive game encryption key Error:\n" + message);
            errorMessage = getString(R.string.join_game_fail_701_get_encryption_key_fail);
            // The 1500 ms delay posts the error through showErrorRunnable, which also dismisses
            // the progress indicator before showing the dialog.
            mainHandler.postDelayed(showErrorRunnable, 1500);
        }

        @Override
        public void onResponse(String key) {
            Logger.debug(String.format("get game [%d, %d] encryption key received", gameId, groupId));
            encryptionKey = key;
            AuthKeyAndIPManager.setData("-1", "-1", "-1");
            GetGroupRequest request = new GetGroupRequest(groupInfoCallback);
            request.setParameter(gameId, groupId);
            request.send();
        }
    };
    /**
     * 加入遊戲前取得房間訊息的回傳
     */
    private GetGroupRequest.GroupInfoCallback groupInfoCallback = new GetGroupRequest.GroupInfoCallback() {
        @Override
        public void onError(String message) {
            Logger.error("GameInfo", "GameID: " + gameId + " ,GroupID: " + groupId + " ,MemberID: "
                    + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " receive get group info Error:\n" + message);
            errorMessage = getString(R.string.join_game_fail_702_get_group_info_fail);
            mainHandler.postDelayed(showErrorRunnable, 1500);

        }

        @Override
        public void onResponse(String memberKey, int serverId, String serverAddress, String serverPath, String gameKey, int gamePort) {
            // Publishes the real game port only when port defense is enabled in the global model;
            // otherwise it publishes "-1".
            if (ModelHelper.getBoolean(GlobalModel.GameFields.portDefenseEnabled)) {
                GamePortDefenseManager.setPort(String.valueOf(gamePort));
            } else {
                GamePortDefenseManager.setPort("-1");
            }

            GameJoinTask gameJoinTask = new GameJoinTask(memberKey, serverId, serverAddress, serverPath, gameKey, gamePort);
            // Posted rather than run directly, so the join work happens on the main looper
            // whatever thread delivered this callback.
            mainHandler.post(gameJoinTask);
        }

        @Override
        public void onCancel(String message) {
        }
    };

    /**
     * Holds one group-info response. run may post this same instance again until the earlier game
     * activity has gone.
     */
    private class GameJoinTask implements Runnable {

        private final String memberKey;
        private final int serverId;
        private final String serverAddress;
        private final String serverPath;
        private final String gameKey;
        private final int gamePort;

        public GameJoinTask(String memberKey, int serverId, String serverAddress, String serverPath, String gameKey, int gamePort) {
            this.memberKey = memberKey;
            this.serverId = serverId;
            this.serverAddress = serverAddress;
            this.serverPath = serverPath;
            this.gameKey = gameKey;
            this.gamePort = gamePort;
        }

        /**
         * Starts GameActivity with the forwarded extras and finishes this activity, then logs
         * analytics. It then sets up GameMenuFragment in order: config, game, member, join.
         */
        private void startGame(GameFileManager gameFileManager, String jsConfig, String gameIdNormal) {
            Intent intent = new Intent();
            intent.setClass(LoadingActivity.this, GameActivity.class);
            // SINGLE_TOP with REORDER_TO_FRONT brings an existing GameActivity forward instead of
            // creating a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("game_id", gameId);
            intent.putExtra("group_id", groupId);
            intent.putExtra("screen_orientation", screenOrientation);
            // These values are copied from the intent this activity received, using -1 when an
            // extra is missing. Because onNewIntent calls setIntent, they come from the latest
            // intent.
            intent.putExtra("big_blinds", getIntent().getIntExtra("big_blinds", -1));
            intent.putExtra("small_blinds", getIntent().getIntExtra("small_blinds", -1));
            intent.putExtra("fee", getIntent().getIntExtra("fee", -1));
            intent.putExtra("entry_point", getIntent().getIntExtra("entry_point", -1));
            intent.putExtra("activity_id", getIntent().getIntExtra("activity_id", -1));

            startActivity(intent);
            // finish comes before the GameMenuFragment calls; those calls are static, so they do
            // not use this activity's views.
            finish();

            FirebaseAnalyticsHelper.logGameEvent("加入遊戲", gameId, groupId, "Game_Join");
            FirebaseAnalyticsHelper.logEventWithValue(getClass().getName(), "ingame", String.valueOf(gameId));

            GameMenuFragment.setConfig(jsConfig);

            GameMenuFragment.initGame(gameId, groupId, gameKey, gamePort, serverPath, serverAddress,
                    gameFileManager.getGameDisplayName(gameIdNormal), encryptionKey);
            GameMenuFragment.initMember(ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID), ModelHelper.getInt(GlobalModel.MemberFields.VIP_LEVEL), ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_KIND),
                    memberKey);
            GameMenuFragment.joinGame(joinType, seatNumber);
        }

        @Override
        public void run() {
            // Removes any other pending post of this task, so at most one copy stays queued while
            // it retries.
            mainHandler.removeCallbacks(this);
            // wait until the previous game activity is gone
            if (GameActivity.getGameActivity() != null) {
                Logger.warn("game activity had not been destroyed.");
                // Polls again every 100 ms. There is no retry limit, so the task keeps waiting for
                // as long as getGameActivity returns non-null.
                mainHandler.postDelayed(this, 100);
                return;
            }
            try {
                dismissProgress();
                GameFileManager gameFileManager = WebsiteFacade.getInstance().getUpdator();
                // The normalized id is used for the library path, version lookup and display name.
                // The raw gameId is used for the menu lookup, the intent and GameMenuFragment.
                String gameIdNormal = String.valueOf(GameIconMapping.normalizeGameId(gameId));
                JSONObject root = new JSONObject();
                root.put("Platform", "08App");
                root.put("Language", "zh_TW");
                root.put("UserIndex", userIndex);
                root.put("CrashDumpPath", CrashDumpUploader.getDumpDir());
                String version = gameFileManager.checkGameVersion(Integer.toString(GameIconMapping.normalizeGameId(gameId)));
                root.put("GameVersion", version);
                root.put("ScreenOrientation", screenOrientation);
                root.put("PageIndex", pageIndex);
                GameMenuItem item = GameMenuManager.getInstance().getItem(gameId, groupId);
                // A missing menu entry for this game and group sends GameFlag 0.
                final int flag = (item == null ? 0 : item.gameFlag);
                root.put("GameFlag", flag);
                JSONObject phoneInfo = new JSONObject();
                DeviceInfo deviceInfo = DeviceInfo.getInstance();
                phoneInfo.put("DeviceModel", deviceInfo.getModel());
                phoneInfo.put("OSVersion", deviceInfo.getOsVersion());
                phoneInfo.put("APPVersion", deviceInfo.getAppVersion());
                phoneInfo.put("TotalMemory", deviceInfo.getTotalMemory());
                phoneInfo.put("AvailMemory", deviceInfo.getAvailMemory());
                phoneInfo.put("Resolution", deviceInfo.getResolution());
                root.put("PhoneInfo", phoneInfo);
                // Example: VIP level 0 gives PointType 1, and any other level, such as 3, gives 2.
                final int pointType = ModelHelper.getInt(GlobalModel.MemberFields.VIP_LEVEL) == 0 ? 1 : 2;
                root.put("PointType", pointType);

                Logger.info("GameInfo", "GameID: " + gameId + " ,GroupID: " + groupId + " ,ConfigJson: " + root.toString()
                        + " ,MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ,VIPLevel: " + ModelHelper.getInt(GlobalModel.MemberFields.VIP_LEVEL)
                        + " ,MemberKind: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_KIND) + " ,JoinType: " + joinType
                        + " ,SeatNo: " + seatNumber + " ,ScreenOrientation: " + screenOrientation + " ,GameFlag: " + flag
                        + " ,PageIndex: " + pageIndex + " ,PhoneInfo: " + phoneInfo.toString());
                // Picks the 64-bit or the 32-bit library path for the device. If loading fails, it
                // deletes the file at that path (if present) and shows error 704 or 700 at once,
                // without the delay.
                if (MyApp.is64BitDevice(getApplicationContext())) {
                    Logger.debug("GameLoader so: " + gameFileManager.getSoPath64(gameIdNormal));
                    if (GameLoader.load(gameFileManager.getSoPath64(gameIdNormal))) {
                        startGame(gameFileManager, root.toString(), gameIdNormal);
                    } else {
                        Logger.error("GameInfo", "GameID: " + gameId + " ,GroupID: " + groupId + " ,MemberID: "
                                + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " load so has Error 704");
                        File file = new File(gameFileManager.getSoPath64(gameIdNormal));
                        if (file.exists()) {
                            file.delete();
                        }
                        showErrorDialog(getString(R.string.join_game_fail_704_load_game_64bit_fail));
                    }
                } else {
                    Logger.debug("GameLoader so: " + gameFileManager.getSoPath(gameIdNormal));
                    if (GameLoader.load(gameFileManager.getSoPath(gameIdNormal))) {
                        startGame(gameFileManager, root.toString(), gameIdNormal);
                    } else {
                        Logger.error("GameInfo", "GameID: " + gameId + " ,GroupID: " + groupId + " ,MemberID: "
                                + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " load so has Error 700");
                        File file = new File(gameFileManager.getSoPath(gameIdNormal));
                        if (file.exists()) {
                            file.delete();
                        }
                        showErrorDialog(getString(R.string.join_game_fail_700_load_game_fail));
                    }
                }
            } catch (Error e) {
                Logger.error("GameInfo", "GameID: " + gameId + " ,GroupID: " + groupId + " ,MemberID: "
                        + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " load so has Error 703:\n" + e.toString());
                e.printStackTrace();
                errorMessage = getString(R.string.join_game_fail_703_initialize_fail);
                mainHandler.postDelayed(showErrorRunnable, 1500);
            } catch (Exception e) {
                Logger.error("GameInfo", "GameID: " + gameId + " ,GroupID: " + groupId + " ,MemberID: "
                        + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " load so has Error 703:\n" + e.toString());
                e.printStackTrace();
                errorMessage = getString(R.string.join_game_fail_703_initialize_fail);
                mainHandler.postDelayed(showErrorRunnable, 1500);
            }
        }
    }

    /**
     * Runs on the main looper after a failure, and always dismisses progress before deciding
     * whether to show the dialog or just finish.
     */
    private Runnable showErrorRunnable = new Runnable() {
        @Override
        public void run() {
            LoadingActivity.this.dismissProgress();
            if (!errorMessage.isEmpty()) {
                showErrorDialog(errorMessage);
            }else {
                finish();
            }
        }
    };

    /**
     * Does nothing if the activity is already finishing. Otherwise its single confirm button uses
     * exitListener, so acknowledging the dialog always ends this screen.
     */
    public void showErrorDialog(String message) {
        if (isFinishing()) {
            return;
        }
        CommonDialog commonDialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
        commonDialog.setTitleHtml(message);
        commonDialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
        commonDialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
        commonDialog.setListener(exitListener);
        commonDialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.debug("LoadingActivity", "LoadingActivity.onConfigurationChanged @" + this);
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                Logger.debug("screen landscape");
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                Logger.debug("screen portrait");
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info("LoadingActivity", "LoadingActivity is running. @" + this);

        setIntent(intent);
    }

    @Override
    protected void onAfterCreate() {
        Logger.debug("LoadingActivity", getPackageName() + "/LoadingActivity.doCreate@" + this);
        showProgress(LoadingActivity.this.getString(R.string.progress_message_linitialize));

        gameId = getIntent().getIntExtra("game_id", -1);
        groupId = getIntent().getIntExtra("group_id", -1);
        userIndex = getIntent().getIntExtra("user_index", -1);
        joinType = getIntent().getIntExtra("join_type", JoinType.NORMAL.ordinal());
        seatNumber = getIntent().getIntExtra("seat_number", -1);
        screenOrientation = getIntent().getIntExtra("screen_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        pageIndex = getIntent().getIntExtra("page_index", 3);
        setRequestedOrientation(screenOrientation);
        EncryptionKeyRequest request = new EncryptionKeyRequest(encryptionKeyCallback);
        // The key request uses the normalized game id, while GetGroupRequest later receives the
        // raw gameId.
        request.setParameter(GameIconMapping.normalizeGameId(gameId), groupId);
        request.send();

        if ( ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_KIND) == 4 ) {
            GameLauncher.launchMemberGame(LoadingActivity.this, gameId);
        } else {
            if (ModelHelper.getInt(GlobalModel.MemberFields.ACCOUNT_TYPE) == 2) {
                GameLauncher.launchFromLobby(LoadingActivity.this, gameId);
            } else if (ModelHelper.getInt(GlobalModel.MemberFields.ACCOUNT_TYPE) != 4) {
                GameLauncher.launchNormal(LoadingActivity.this, gameId);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_loading;
    }

    @Override
    protected String getPageTag() {
        return getClass().getName();
    }
}
