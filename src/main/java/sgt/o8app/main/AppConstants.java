/*
 * Holds process-wide constants that depend on the running app: pixel sizes read from dimen
 * resources, the login key string, and broadcast action names. initResources must run once at
 * startup with a Context. It prefixes most action names with the app's package name, resolves
 * every dimen the nested holder classes need, and loads the login key. Until it runs, those fields
 * keep their Java defaults or their unprefixed literal values. The remaining helpers format an
 * appraisal value and read the hostname system property.
 */
package sgt.o8app.main;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.sgt.apk.R;

import java.lang.reflect.Method;

public class AppConstants {
    /**
     * Filled from the Login_Key string resource by initResources; getLoginKey returns whatever
     * value is current.
     */
    public static String loginKey = "";
    /**
     * Holds dimen resource IDs, not pixel values, ordered from small to giant, so an index from 0
     * to 4 picks a chat text size that callers still resolve through Resources.
     */
    public static final int[] chatTextSizes;

    static {
        chatTextSizes = new int[]{R.dimen.chat_text_size_small, R.dimen.chat_text_size_middle, R.dimen.chat_text_size_big, R.dimen.chat_text_size_large, R.dimen.chat_text_size_giant};
    }

    /**
     * With showSymbol set, the number is formatted into the appraisal_symbol string resource;
     * otherwise it comes back as plain digits, for example 12 gives "12".
     */
    public static String formatAppraisalSymbol(Context context, int appraisal, boolean showSymbol) {
        if (showSymbol)
            return context.getString(R.string.appraisal_symbol,appraisal);

        return  Integer.toString(appraisal);
    }

    /**
     * Calls Build's non-public static getString through reflection to read the net.hostname
     * property. Any failure, such as the method being absent, access being refused or a null
     * result reaching toString, falls into the catch and yields an empty string.
     */
    public static String getSystemHostname() {
        try {
            Class<?> classType = Build.class;
            Method getString = classType.getDeclaredMethod("getString", String.class);
            // Needed because getString is not public; without setAccessible the invoke call throws
            // and the method returns an empty string.
            getString.setAccessible(true);

            return getString.invoke(null, "net.hostname").toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The action prefixing below reads each field's current value, so this must run exactly once
     * per process. A package name p turns ".action.UPDATE_HINT" into p + ".action.UPDATE_HINT",
     * and a second call would prepend p again.
     */
    public static void initResources(Context context) {
        final String packageName = context.getPackageName();

        // Only the actions assigned here get the package prefix. Fields not listed, such as
        // subGameRewardAction or updateNewsHintAction, keep their literal value.
        BroadcastActions.xmppConnectionChangedAction = packageName + BroadcastActions.xmppConnectionChangedAction;
        BroadcastActions.xmppConnectionRetryFailAction = packageName + BroadcastActions.xmppConnectionRetryFailAction;
        BroadcastActions.xmppNewStatusAction = packageName + BroadcastActions.xmppNewStatusAction;
        BroadcastActions.xmppStopWorkingCompleteAction = packageName + BroadcastActions.xmppStopWorkingCompleteAction;
        BroadcastActions.updateHintAction = packageName + BroadcastActions.updateHintAction;
        BroadcastActions.chatHintChangedAction = packageName + BroadcastActions.chatHintChangedAction;
        BroadcastActions.updateRoomListAction = packageName + BroadcastActions.updateRoomListAction;
        BroadcastActions.updateChatListAvatarAction = packageName + BroadcastActions.updateChatListAvatarAction;
        BroadcastActions.autoPlayModeAction = packageName + BroadcastActions.autoPlayModeAction;
        BroadcastActions.exitAndLogoutAction = packageName + BroadcastActions.exitAndLogoutAction;
        BroadcastActions.transferNotificationAction = packageName + BroadcastActions.transferNotificationAction;
        BroadcastActions.fdsConnectedAction = packageName + BroadcastActions.fdsConnectedAction;
        BroadcastActions.connectionClosedAction = packageName + BroadcastActions.connectionClosedAction;
        BroadcastActions.connectionErrorAction = packageName + BroadcastActions.connectionErrorAction;
        BroadcastActions.normalConnectionAction = packageName + BroadcastActions.normalConnectionAction;
        BroadcastActions.loggedOutAction = packageName + BroadcastActions.loggedOutAction;
        BroadcastActions.forceKickAction = packageName + BroadcastActions.forceKickAction;
        BroadcastActions.otherDeviceLogInAction = packageName + BroadcastActions.otherDeviceLogInAction;
        BroadcastActions.serverMaintainAction = packageName + BroadcastActions.serverMaintainAction;
        BroadcastActions.maintainNotificationSystemAction = packageName + BroadcastActions.maintainNotificationSystemAction;
        BroadcastActions.maintainNotificationGameAction = packageName + BroadcastActions.maintainNotificationGameAction;
        BroadcastActions.maintainNotificationEndAction = packageName + BroadcastActions.maintainNotificationEndAction;
        BroadcastActions.pingTimingNotificationAction = packageName + BroadcastActions.pingTimingNotificationAction;
        BroadcastActions.createMucAction = packageName + BroadcastActions.createMucAction;
        BroadcastActions.updateMucSettingAction = packageName + BroadcastActions.updateMucSettingAction;
        BroadcastActions.beforeVideoStartCountdownAction = packageName + BroadcastActions.beforeVideoStartCountdownAction;
        BroadcastActions.finishVideoAction = packageName + BroadcastActions.finishVideoAction;
        BroadcastActions.hasConnectivityAction = packageName + BroadcastActions.hasConnectivityAction;
        BroadcastActions.noConnectivityAction = packageName + BroadcastActions.noConnectivityAction;
        BroadcastActions.updatePointAction = packageName + BroadcastActions.updatePointAction;

        Resources resources = context.getResources();

        // getDimension returns a float pixel size for the current screen density, and the cast
        // truncates it, so 47.9 becomes 47.
        HeadIconDimens.headIconWidth = (int) resources.getDimension(R.dimen.head_icon_width);
        HeadIconDimens.headIconHeight = (int) resources.getDimension(R.dimen.head_icon_height);
        HeadIconDimens.headIconBigWidth = (int) resources.getDimension(R.dimen.head_icon_big_width);
        HeadIconDimens.headIconBigHeight = (int) resources.getDimension(R.dimen.head_icon_big_height);
        HeadIconDimens.radiusCommonIcon = (int) resources.getDimension(R.dimen.radius_common_icon);

        MemberInfoDimens.memberAvatarWidth = (int) resources.getDimension(R.dimen.chat_member_info_box_avatar_width);
        MemberInfoDimens.memberAvatarHeight = (int) resources.getDimension(R.dimen.chat_member_info_box_avatar_height);
        MemberInfoDimens.memberInfoIconRadius = (int) resources.getDimension(R.dimen.radius_member_info_icon);

        ChatPictureDimens.chatPictureMaxWidth = (int) resources.getDimension(R.dimen.chat_picture_max_width);
        ChatPictureDimens.chatPictureMaxHeight = (int) resources.getDimension(R.dimen.chat_picture_max_height);

        // getDimensionPixelOffset also truncates toward zero, so it gives the same result as the
        // (int) getDimension casts used for the other sizes.
        UploadPictureDimens.uploadPictureWidth = resources.getDimensionPixelOffset(R.dimen.upload_small_picture_width);
        UploadPictureDimens.uploadPictureHeight = resources.getDimensionPixelOffset(R.dimen.upload_small_picture_height);

        GiftIconDimens.giftIconWidth = (int) resources.getDimension(R.dimen.getGift_icon_width);
        GiftIconDimens.giftIconHeight = (int) resources.getDimension(R.dimen.getGift_icon_height);
        GiftIconDimens.giftIconRadius = (int) resources.getDimension(R.dimen.getGift_icon_radius);

        DialogDetailDimens.dialogDetailIconWidth = (int) resources.getDimension(R.dimen.activity_dialog_detail_icon_width);
        DialogDetailDimens.dialogDetailIconHeight = (int) resources.getDimension(R.dimen.activity_dialog_detail_icon_height);

        TreasureDimens.treasureIconWidth = (int) resources.getDimension(R.dimen.myTreasure_icon_width);
        TreasureDimens.treasureIconHeight = (int) resources.getDimension(R.dimen.myTreasure_icon_height);

        KeyboardDimens.keyboardHeight = (int) resources.getDimension(R.dimen.keyboard_height);

        // Resolved here instead of in a field initializer because reading a string resource needs
        // a Context.
        AppConstants.loginKey = context.getString(R.string.Login_Key);
    }

    public static String getLoginKey() {
        return AppConstants.loginKey;
    }

    /**
     * Nested holders expose their sizes as plain static ints, so any reader sees zero until
     * initResources has filled them.
     */
    public static class KeyboardDimens {
        public static int keyboardHeight;
    }

    public static class UploadPictureDimens {
        public static int uploadPictureWidth;
        public static int uploadPictureHeight;
    }

    public static class ChatPictureDimens {
        public static int chatPictureMaxWidth;
        public static int chatPictureMaxHeight;
    }

    public static class TreasureDimens {
        public static int treasureIconWidth;
        public static int treasureIconHeight;
        public static int treasureIconRadius;
    }

    public static class DialogDetailDimens {
        public static int dialogDetailIconWidth;
        public static int dialogDetailIconHeight;
        public static int dialogDetailIconRadius;
    }

    public static class GiftIconDimens {
        public static int giftIconWidth;
        public static int giftIconHeight;
        public static int giftIconRadius;
    }

    public static class MemberInfoDimens {
        public static int memberAvatarWidth;
        public static int memberAvatarHeight;
        public static int memberInfoIconRadius;
    }

    public static class HeadIconDimens {
        public static int headIconWidth;
        public static int headIconHeight;
        public static int headIconBigWidth;
        public static int headIconBigHeight;
        public static int radiusCommonIcon;
        /** Size in pixels of the avatar picture a member uploads (the crop's output). */
        public static final int uploadWidth = 200;
        public static final int uploadHeight = 200;
    }

    /**
     * These fields are deliberately not final, because initResources rewrites many of them in
     * place to add the package prefix. Code that caches an action string before initResources runs
     * keeps the unprefixed form.
     */
    public static class BroadcastActions {
        public static String pingTimingNotificationAction = ".PingTimingObserver.PING_TIMING_NOTIFICATION";

        public static String createMucAction = ".ui.chat.MucSetting.CREATE_MUC";
        public static String updateMucSettingAction = ".ui.chat.MucSetting.UPDATE_SETTING";

        public static String beforeVideoStartCountdownAction = ".action.BEFORE_VIDEO_START_COUNTDOWN";
        public static String finishVideoAction = ".action.FINISH_VIDEO";

        /**
         * initResources does not prefix this group, so these broadcasts use the literal strings as
         * written.
         */
        public static String subGameRewardAction = ".action.SUB_GAME_REWARD";
        public static String opNotifyBoxAction = ".action.OP_NOTIFY_BOX";
        public static String bagItemHintAction = ".action.BAG_ITEM_HINT";
        public static String virtualTreasureUpdateAction = ".action.VIRTUAL_TREASURE_UPDATE";
        public static String boxItemUpdateAction = ".action.BOX_ITEM_UPDATE";
        public static String boxItemOpenAction = ".action.BOX_ITEM_OPEN";

        public static String fortuneMoneyAction = ".action.FORTUNE_MONEY";
        public static String hasConnectivityAction = ".receivers.NetworkConnectivityReceiver.Action.HAS_CONNECTIVITY";
        public static String noConnectivityAction = ".receivers.NetworkConnectivityReceiver.Action.NO_CONNECTIVITY";
        public static String updatePointAction = ".ui.main.UPDATE_POINT";
        public static String showLaozinightDialogAction = ".ui.main.SHOW_LAOZINIGHT_DIALOG";
        public static String changeLaozinightGroupAction = ".ui.main.CHANGE_LAOZINIGHT_GROUP";
        public static String webViewGameLoseContextAction = ".action.WEB_VIEW_GAME_LOSE_CONTEXT";
        public static String haotianSlotgameRedpointUpdateAction = ".action.HAOTIAN_SLOTGAME_REDPOINT_UPDATE";


        /**
         * This is the platform's own action for power save mode changes; it is not in the prefix
         * list, so it still matches what the system broadcasts.
         */
        public static String powerSaveModeChangedAction = "android.os.action.POWER_SAVE_MODE_CHANGED";
        public static String xmppConnectionChangedAction = ".action.XMPP_CONNECTION_CHANGED";
        public static String xmppConnectionRetryFailAction = ".action.XMPP_CONNECTION_RETRY_FAIL";
        public static String xmppNewStatusAction = ".action.XMPP_NEW_STATUS";
        public static String xmppStopWorkingCompleteAction = ".action.XMPP_STOP_WORKING_COMPLETE";
        public static String updateHintAction = ".action.UPDATE_HINT";
        /** The lobby's chat-tab hint was shown or hidden (NewMainActivity.hasUnreadChat). */
        public static String chatHintChangedAction = ".action.CHAT_HINT_CHANGED";
        public static String updateRoomListAction = ".action.UPDATE_ROOM_LIST";
        public static String updateNewsHintAction = ".action.UPDATE_NEWS_HINT";
        public static String updateGameMenuStatusAction = ".action.UPDATE_GAME_MENU_STATUS";
        public static String updateGameRankIconAction = ".action.UPDATE_GAME_RANK_ICON";
        public static String updateSettingsHintAction = ".action.UPDATE_SETTINGS_HINT";
        public static String updateChatListAvatarAction = ".ui.main.UPDATE_CHAT_LIST_AVATAR";
        public static String autoPlayModeAction = ".ui.main.AUTO_PLAY_MODE";
        public static String exitAndLogoutAction = ".ui.main.EXIT_AND_LOGOUT";
        public static String transferNotificationAction = ".ui.bank.Transfer.TRANSFER_NOTIFICATION";
        public static String fdsConnectedAction = ".ConnectivityObserver.FDS_CONNECTED";
        public static String connectionClosedAction = ".ConnectivityObserver.CONNECTION_CLOSED";
        public static String connectionErrorAction = ".ConnectivityObserver.CONNECTION_ERROR";
        public static String normalConnectionAction = ".ConnectivityObserver.NORMAL_CONNECTION";
        public static String loggedOutAction = ".ConnectivityObserver.LOGGED_OUT";
        public static String forceKickAction = ".ConnectivityObserver.FORCE_KICK";
        public static String otherDeviceLogInAction = ".ConnectivityObserver.OTHER_DEVICE_LOG_IN";
        public static String serverMaintainAction = ".ConnectivityObserver.SERVER_MAINTAIN";
        public static String maintainNotificationSystemAction = ".MaintainObserver.MAINTAIN_NOTIFICATION_SYSTEM";
        public static String maintainNotificationGameAction = ".MaintainObserver.MAINTAIN_NOTIFICATION_GAME";
        public static String maintainNotificationEndAction = ".MaintainObserver.MAINTAIN_NOTIFICATION_END";
        /**
         * Has no leading dot and is never prefixed, so the action string is exactly this text.
         */
        public static String updateSeriesHallGameStatusAction = "UPDATE_SERIES_HALL_GAME_STATUS";
    }
}
