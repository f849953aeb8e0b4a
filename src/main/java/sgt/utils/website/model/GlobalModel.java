/*
 * Declares the app model's keys as DataEntry constants, grouped in static holder classes by area,
 * plus the table of website environments. Each key is built by session() or persistent(), which
 * fixes at class load whether its value outlives an app start and a reset. Many fields are aliases
 * that hold the very same DataEntry object as another field, often in another holder, so a write
 * under either name is seen under both. Holders load lazily on first use, and cross-holder aliases
 * point one way, into UserKeys and GameFields, so no two holders wait on each other during class
 * initialization.
 */
package sgt.utils.website.model;

/**
 * The keys of the app's model, by holder, read and written through ModelHelper (one key per
 * value: the member's values are under MemberFields, the app's under GameFields, ...); and the
 * website environments.
 */
public final class GlobalModel {
    /**
     * The class has only static members, and every nested holder does the same: each holder's
     * private constructor keeps it from being instantiated.
     */
    private GlobalModel() {
    }

    /**
     * The website environments {name, domain} (EnvironmentActivity picks one into
     * GameFields.ENVIRONMENT); WebsiteFacade's slot 0 is taken from the first.
     */
    public static final String[][] ENVIRONMENTS = {
            {"Production", "https://www.game-portal.example"},
            {"Staging", "https://staging.game-portal.example"},
    };

    /**
     * Builds a non-persistent entry, whose value lives for the session only. The name string
     * passed in, not the Java field name, is what the entry carries and what its toString returns,
     * so two fields built with the same string carry the same name.
     */
    private static DataEntry session(String name) {
        return new DataEntry(name, false);
    }

    /**
     * Builds a persistent entry, kept across app starts and ModelHelper.reset(). Every DataEntry
     * in this class comes from this factory or from session(), or is an alias of one. Because
     * DataEntry's fields are final, an entry's persistence is fixed once its holder loads.
     */
    private static DataEntry persistent(String name) {
        return new DataEntry(name, true);
    }

    /**
     * App's own entries are all session entries, and its two aliases read GameFields, so the first
     * use of App also loads GameFields.
     */
    public static final class App {
        private App() {
        }

        public static final DataEntry blackLobbyAdType = session("App.blackLobbyAdType");
        public static final DataEntry blackLobbyAdUrl = session("App.blackLobbyAdUrl");
        public static final DataEntry maintainEntryAllowed = session("App.maintainEntryAllowed");
        public static final DataEntry memberGameStatus = session("App.memberGameStatus");
        public static final DataEntry opRequestTime = session("App.opRequestTime");
        /**
         * Same object as GameFields.RECONNECTED, so it shares that entry's session lifetime, and a
         * write through either field is seen through the other.
         */
        public static final DataEntry reconnectPending = GameFields.RECONNECTED; // set as RECONNECTED: the last session was still in a game
        public static final DataEntry storedOfferPopupTime = session("App.storedOfferPopupTime");
        public static final DataEntry unreadNews = session("App.unreadNews");
        /**
         * Same object as GameFields.PENDING_UPGRADE_CARD, so it is a session value carrying the
         * name "GameFields.PENDING_UPGRADE_CARD".
         */
        public static final DataEntry upgradeCardMessage = GameFields.PENDING_UPGRADE_CARD; // the upgraded card's name the lobby kept off the game tab
        public static final DataEntry vipBlackLobbyUrl = session("App.vipBlackLobbyUrl");
    }

    public static final class AppFields {
        private AppFields() {
        }

        public static final DataEntry is64BitNativeLib = session("AppFields.is64BitNativeLib");
    }

    public static final class AutoEnterFields {
        private AutoEnterFields() {
        }

        public static final DataEntry autoEnterGameId = session("AutoEnterFields.autoEnterGameId");
    }

    /**
     * Every bank entry is a session entry with the prefix BankFields., so none of this state is
     * kept past the session. Upper-case and camel-case names are mixed, and each must stay as
     * written, since changing a string changes the entry's name.
     */
    public static final class BankFields {
        private BankFields() {
        }

        public static final DataEntry AUTO_MODE = session("BankFields.AUTO_MODE");
        public static final DataEntry AUTO_MODE_COIN = session("BankFields.AUTO_MODE_COIN");
        public static final DataEntry AUTO_MODE_ENABLED = session("BankFields.AUTO_MODE_ENABLED");
        public static final DataEntry AUTO_MODE_MESSAGE = session("BankFields.AUTO_MODE_MESSAGE");
        public static final DataEntry AUTO_MODE_SCORE = session("BankFields.AUTO_MODE_SCORE");
        public static final DataEntry AUTO_MODE_STATUS = session("BankFields.AUTO_MODE_STATUS");
        public static final DataEntry BACK_TO_GAME = session("BankFields.BACK_TO_GAME");
        public static final DataEntry CITY = session("BankFields.CITY");
        public static final DataEntry CREDIT = session("BankFields.CREDIT");
        public static final DataEntry FROM_GAME = session("BankFields.FROM_GAME");
        public static final DataEntry GAME_INFO = session("BankFields.GAME_INFO");
        public static final DataEntry IN_BANK = session("BankFields.IN_BANK");
        public static final DataEntry LATITUDE = session("BankFields.LATITUDE");
        public static final DataEntry LONGITUDE = session("BankFields.LONGITUDE");
        public static final DataEntry WIN_SCORE = session("BankFields.WIN_SCORE");
        public static final DataEntry bankVisited = session("BankFields.bankVisited");
        public static final DataEntry exitGame = session("BankFields.exitGame");
        public static final DataEntry gameRunning = session("BankFields.gameRunning");
        public static final DataEntry messageText = session("BankFields.messageText");
        public static final DataEntry moneyText = session("BankFields.moneyText");
        public static final DataEntry rechargeRedirectFlag = session("BankFields.rechargeRedirectFlag");
        public static final DataEntry refreshSubscription = session("BankFields.refreshSubscription");
        public static final DataEntry scoreText = session("BankFields.scoreText");
    }

    /**
     * Session entries only; RELOGIN here is a separate entry from GameFields.NEED_RELOGIN, each
     * with its own name.
     */
    public static final class Common {
        private Common() {
        }

        public static final DataEntry RECHARGE_TAG = session("Common.RECHARGE_TAG");
        public static final DataEntry RECHARGE_URL = session("Common.RECHARGE_URL");
        public static final DataEntry RELOGIN = session("Common.RELOGIN");
    }

    public static final class Config {
        private Config() {
        }

        public static final DataEntry isQaRole = session("Config.isQaRole");
    }

    public static final class Game {
        private Game() {
        }

        public static final DataEntry autoJoin = session("Game.autoJoin");
    }

    /**
     * The largest holder. Entries built with persistent(), such as the environment, favorites,
     * login key and token, notification switches, text size, unique id and chat background,
     * survive a restart; the rest are session entries. Many later fields are aliases of earlier
     * ones, and each alias sits below its target, because reading a later static field by plain
     * name does not compile.
     */
    public static final class GameFields {
        private GameFields() {
        }

        public static final DataEntry ABNORMAL_STATE = session("GameFields.ABNORMAL_STATE");
        public static final DataEntry AUTO_PLAY_MODE = session("GameFields.AUTO_PLAY_MODE");
        public static final DataEntry BANK_FEATURE_ENABLED = session("GameFields.BANK_FEATURE_ENABLED");
        public static final DataEntry BANK_LEFT = session("GameFields.BANK_LEFT");
        /**
         * Persistent, so a hide time written here is still there after the app restarts or the
         * model is reset.
         */
        public static final DataEntry BONUS_OFFER_HIDE_TIME = persistent("GameFields.BONUS_OFFER_HIDE_TIME");
        public static final DataEntry CONNECTION_LOST = session("GameFields.CONNECTION_LOST");
        public static final DataEntry CS_FORM_MESSAGE = session("GameFields.CS_FORM_MESSAGE");
        public static final DataEntry CS_FORM_PICTURES = session("GameFields.CS_FORM_PICTURES");
        public static final DataEntry DEVICE_INFO_SENT = session("GameFields.DEVICE_INFO_SENT");
        public static final DataEntry DISCONNECT_STATE = session("GameFields.DISCONNECT_STATE");
        /**
         * Persistent: the environment picked stays in force across restarts and resets until
         * another one is written.
         */
        public static final DataEntry ENVIRONMENT = persistent("GameFields.ENVIRONMENT");
        public static final DataEntry EVO_ID_MAPPING = session("GameFields.EVO_ID_MAPPING");
        /**
         * The three favorite entries (list, group, time) are separate persistent values; writing
         * one leaves the other two with whatever they held before, across restarts too.
         */
        public static final DataEntry FAVORITE_LIST = persistent("GameFields.FAVORITE_LIST");
        public static final DataEntry FAVORITE_LIST_GROUP = persistent("GameFields.FAVORITE_LIST_GROUP");
        public static final DataEntry FAVORITE_LIST_TIME = persistent("GameFields.FAVORITE_LIST_TIME");
        public static final DataEntry GAIN_WITH_POINT = session("GameFields.GAIN_WITH_POINT");
        public static final DataEntry GAME_STATE = session("GameFields.GAME_STATE");
        public static final DataEntry GIFT_ITEMS = session("GameFields.GIFT_ITEMS");
        public static final DataEntry GIFT_ITEM_NAME = session("GameFields.GIFT_ITEM_NAME");
        public static final DataEntry HAS_NEW_NEWS = session("GameFields.HAS_NEW_NEWS");
        public static final DataEntry HAS_PENDING_FISH_KING = session("GameFields.HAS_PENDING_FISH_KING");
        public static final DataEntry IN_GAME = session("GameFields.IN_GAME");
        public static final DataEntry IS_ACTIVITY = session("GameFields.IS_ACTIVITY");
        public static final DataEntry JP_LEVEL_1 = session("GameFields.JP_LEVEL_1");
        public static final DataEntry JP_LEVEL_2 = session("GameFields.JP_LEVEL_2");
        public static final DataEntry JP_LEVEL_3 = session("GameFields.JP_LEVEL_3");
        public static final DataEntry LIM_DIST_ID = session("GameFields.LIM_DIST_ID");
        public static final DataEntry LIM_STORE_REQUEST = session("GameFields.LIM_STORE_REQUEST");
        public static final DataEntry LOADING_ERROR = session("GameFields.LOADING_ERROR");
        public static final DataEntry LOGGED_OUT = session("GameFields.LOGGED_OUT");
        /**
         * LOGIN_KEY and LOGIN_TOKEN are two separate persistent entries, and neither is an alias
         * of TOKEN below, so the many names that share TOKEN do not reach them.
         */
        public static final DataEntry LOGIN_KEY = persistent("GameFields.LOGIN_KEY");
        public static final DataEntry LOGIN_TOKEN = persistent("GameFields.LOGIN_TOKEN");
        public static final DataEntry MEMBER_TIP_CONTENT = session("GameFields.MEMBER_TIP_CONTENT");
        public static final DataEntry MEMBER_TIP_TITLE = session("GameFields.MEMBER_TIP_TITLE");
        /**
         * Persistent: the muted jid list is kept across restarts and resets.
         */
        public static final DataEntry MUTED_JIDS = persistent("GameFields.MUTED_JIDS");
        public static final DataEntry NEED_RELOGIN = session("GameFields.NEED_RELOGIN");
        /**
         * Both newbie entries are persistent, so a first-entry mark written once stays set across
         * app starts.
         */
        public static final DataEntry NEWBIE_ENTRY_TIME = persistent("GameFields.NEWBIE_ENTRY_TIME");
        public static final DataEntry NEWBIE_FIRST_ENTRY = persistent("GameFields.NEWBIE_FIRST_ENTRY");
        public static final DataEntry NEWEST_NEWS_ID = session("GameFields.NEWEST_NEWS_ID");
        /**
         * The four NOTIFICATION_ entries are persistent, and each carries several names. ENABLED
         * is also appPushEnabled; RINGTONE is HINT_SOUND and hintSoundIndex; SOUND is
         * MESSAGE_SOUND and soundEnabled; VIBRATE is MESSAGE_SHAKE and vibrateEnabled.
         */
        public static final DataEntry NOTIFICATION_ENABLED = persistent("GameFields.NOTIFICATION_ENABLED");
        public static final DataEntry NOTIFICATION_RINGTONE = persistent("GameFields.NOTIFICATION_RINGTONE");
        public static final DataEntry NOTIFICATION_SOUND = persistent("GameFields.NOTIFICATION_SOUND");
        public static final DataEntry NOTIFICATION_VIBRATE = persistent("GameFields.NOTIFICATION_VIBRATE");
        // the message screen's sound, shake and hint sound are the lobby alert's (as the options' toggles below)
        public static final DataEntry HINT_SOUND = NOTIFICATION_RINGTONE;
        public static final DataEntry MESSAGE_SHAKE = NOTIFICATION_VIBRATE;
        public static final DataEntry MESSAGE_SOUND = NOTIFICATION_SOUND;
        public static final DataEntry PENDING_FISH_KING_ID = session("GameFields.PENDING_FISH_KING_ID");
        /**
         * Also reached as App.upgradeCardMessage, which is the same object.
         */
        public static final DataEntry PENDING_UPGRADE_CARD = session("GameFields.PENDING_UPGRADE_CARD");
        /**
         * The RECHARGE_ entries are all session values, so a recharge in progress leaves none of
         * them behind once the session ends. rechargeOrderNo and the rechargeValue entries further
         * down are separate entries with their own names.
         */
        public static final DataEntry RECHARGE_AMOUNT = session("GameFields.RECHARGE_AMOUNT");
        public static final DataEntry RECHARGE_BUTTON = session("GameFields.RECHARGE_BUTTON");
        public static final DataEntry RECHARGE_CODE = session("GameFields.RECHARGE_CODE");
        public static final DataEntry RECHARGE_DETAIL = session("GameFields.RECHARGE_DETAIL");
        public static final DataEntry RECHARGE_INFO = session("GameFields.RECHARGE_INFO");
        public static final DataEntry RECHARGE_MESSAGE = session("GameFields.RECHARGE_MESSAGE");
        public static final DataEntry RECHARGE_NOTE = session("GameFields.RECHARGE_NOTE");
        public static final DataEntry RECHARGE_ORDER_ID = session("GameFields.RECHARGE_ORDER_ID");
        public static final DataEntry RECHARGE_RECEIPT = session("GameFields.RECHARGE_RECEIPT");
        public static final DataEntry RECHARGE_RESULT = session("GameFields.RECHARGE_RESULT");
        public static final DataEntry RECHARGE_SIGNATURE = session("GameFields.RECHARGE_SIGNATURE");
        public static final DataEntry RECHARGE_STATUS = session("GameFields.RECHARGE_STATUS");
        public static final DataEntry RECHARGE_TITLE = session("GameFields.RECHARGE_TITLE");
        public static final DataEntry RECHARGE_TYPE = session("GameFields.RECHARGE_TYPE");
        /**
         * App.reconnectPending is this same object, so both names read one session value.
         */
        public static final DataEntry RECONNECTED = session("GameFields.RECONNECTED");
        public static final DataEntry REGISTER_SOURCE = session("GameFields.REGISTER_SOURCE");
        /**
         * Persistent, kept across restarts and resets.
         */
        public static final DataEntry REMIND_MODE = persistent("GameFields.REMIND_MODE");
        public static final DataEntry RETURN_TO_HALL = session("GameFields.RETURN_TO_HALL");
        public static final DataEntry SHIELDED_WORDS = session("GameFields.SHIELDED_WORDS");
        public static final DataEntry SHOW_AUTO_MODE_HINT = session("GameFields.SHOW_AUTO_MODE_HINT");
        public static final DataEntry SUB_GAME_REWARD_DISABLED = session("GameFields.SUB_GAME_REWARD_DISABLED");
        /**
         * Persistent. chatTextSize, chatTextSizeIndex and textSizeIndex below are this same
         * object, so a size written under any of the four names is read under all of them.
         */
        public static final DataEntry TEXT_SIZE = persistent("GameFields.TEXT_SIZE");
        /**
         * Persistent and the most shared entry: SESSION_TOKEN, SESSION_KEY, username and
         * ProfileKeys.sessionKey all hold this object. Clearing the token under one name, such as
         * username, therefore clears it for every other name. LOGIN_TOKEN is not among them.
         */
        public static final DataEntry TOKEN = persistent("GameFields.TOKEN");
        // the login token the phone log-in's account list hands to the launcher: one value, two names
        public static final DataEntry SESSION_TOKEN = TOKEN;
        // the login token again: what a phone bind logs in with again (the register reply's code)
        public static final DataEntry SESSION_KEY = TOKEN;
        /**
         * Persistent. RECONNECT_TOKEN is this same object, so a value written as the game's
         * disconnect id replaces the stored unique id, and the other way round.
         */
        public static final DataEntry UNIQUE_ID = persistent("GameFields.UNIQUE_ID");
        // the game's disconnect id (its message 1009) is what the lobby's reconnection checks for: one value, two names
        public static final DataEntry RECONNECT_TOKEN = UNIQUE_ID;
        /**
         * UNREAD_TOTAL and unreadChatCount further down are separate session entries with
         * different names, not one value.
         */
        public static final DataEntry UNREAD_TOTAL = session("GameFields.UNREAD_TOTAL");
        public static final DataEntry VERIFY_ENABLED = session("GameFields.VERIFY_ENABLED");
        public static final DataEntry VIP_PAGE_UPDATE = session("GameFields.VIP_PAGE_UPDATE");
        public static final DataEntry activityFlag = session("GameFields.activityFlag");
        /**
         * MemberFields.NOTIFICATION_ENABLED is a different persistent entry with its own name, so
         * the two switches are stored apart.
         */
        public static final DataEntry appPushEnabled = NOTIFICATION_ENABLED; // the member's push setting (options) is what the push service and the lobby's alert read
        // the chat background picked in the options (ChatBackgroundActivity), which the lobby's channel, the chats and the rooms show
        public static final DataEntry backgroundChanged = session("GameFields.chatBackgroundChanged");
        /**
         * chatBackground and chatBackgroundPath below are this same object, and
         * chatBackgroundChanged is the same object as backgroundChanged above. The name strings
         * say chatBackground where the fields say background.
         */
        public static final DataEntry backgroundPath = persistent("GameFields.chatBackgroundPath"); // kept, as the text size, past a logout and the next start
        public static final DataEntry bustBackFlag = session("GameFields.bustBackFlag");
        public static final DataEntry bustCode = session("GameFields.bustCode");
        public static final DataEntry bustLink = session("GameFields.bustLink");
        public static final DataEntry bustMessage = session("GameFields.bustMessage");
        public static final DataEntry bustTitle = session("GameFields.bustTitle");
        public static final DataEntry channelName = session("GameFields.channelName");
        public static final DataEntry chargeUrl = session("GameFields.chargeUrl");
        /**
         * Pure aliases, declared after their targets. Keep that order: reading a later static
         * field here by plain name does not compile, and reading it by qualified name gives null
         * while the class is still loading.
         */
        public static final DataEntry chatBackground = backgroundPath;
        public static final DataEntry chatBackgroundChanged = backgroundChanged;
        public static final DataEntry chatBackgroundPath = backgroundPath;
        public static final DataEntry chatRoomIds = session("GameFields.chatRoomIds");
        public static final DataEntry chatTextSize = TEXT_SIZE; // the text size picked in the options (its index), read by the chat screens
        public static final DataEntry chatTextSizeIndex = TEXT_SIZE;
        /**
         * connectionState, DISCONNECT_STATE and CONNECTION_LOST are three separate session
         * entries, so writing one leaves the others as they were.
         */
        public static final DataEntry connectionState = session("GameFields.connectionState");
        public static final DataEntry disconnectCode = session("GameFields.disconnectCode");
        public static final DataEntry exitHall = session("GameFields.exitHall");
        public static final DataEntry f5Counter = session("GameFields.f5Counter");
        public static final DataEntry fishKingFlag = session("GameFields.fishKingFlag");
        public static final DataEntry fishKingLobbyId = session("GameFields.fishKingLobbyId");
        public static final DataEntry freeEntry = session("GameFields.freeEntry");
        public static final DataEntry gameStatusFlag = session("GameFields.gameStatusFlag");
        /**
         * The five giftOrder entries are separate session values, each under its own name.
         */
        public static final DataEntry giftOrderCode = session("GameFields.giftOrderCode");
        public static final DataEntry giftOrderDone = session("GameFields.giftOrderDone");
        public static final DataEntry giftOrderPath = session("GameFields.giftOrderPath");
        public static final DataEntry giftOrderStatus = session("GameFields.giftOrderStatus");
        public static final DataEntry giftOrderToken = session("GameFields.giftOrderToken");
        public static final DataEntry hasNewMessage = session("GameFields.hasNewMessage");
        public static final DataEntry hasNews = session("GameFields.hasNews");
        public static final DataEntry hintSoundIndex = NOTIFICATION_RINGTONE; // the options' hint sound (0: the system's), played by the lobby's alert
        public static final DataEntry initStarted = session("GameFields.initStarted");
        public static final DataEntry isHallVisible = session("GameFields.isHallVisible");
        public static final DataEntry isUsedF5Defense = session("GameFields.isUsedF5Defense");
        public static final DataEntry jpKeyBonus = session("GameFields.jpKeyBonus");
        public static final DataEntry jpKeyFixed = session("GameFields.jpKeyFixed");
        public static final DataEntry limitStoreExtraKey = session("GameFields.limitStoreExtraKey");
        public static final DataEntry limitStoreId = session("GameFields.limitStoreId");
        public static final DataEntry limitStoreName = session("GameFields.limitStoreName");
        public static final DataEntry limitStoreValueKey = session("GameFields.limitStoreValueKey");
        public static final DataEntry maintainIpEnabled = session("GameFields.maintainIpEnabled");
        // the customer-service form's draft: one value, as the form keeps it and its preview sets and clears it (CS_FORM_MESSAGE)
        public static final DataEntry messageEntry = CS_FORM_MESSAGE;
        /**
         * A session entry of its own, apart from UserKeys.isAuthMobile and its MemberFields
         * aliases.
         */
        public static final DataEntry mobileUnbound = session("GameFields.mobileUnbound");
        public static final DataEntry pageLoadPending = session("GameFields.pageLoadPending");
        public static final DataEntry pendingWarningReports = session("GameFields.pendingWarningReports");
        public static final DataEntry pictureEntry = session("GameFields.pictureEntry");
        public static final DataEntry pointHosting = session("GameFields.pointHosting");
        public static final DataEntry portDefenseEnabled = session("GameFields.portDefenseEnabled");
        public static final DataEntry rechargeAccount = session("GameFields.rechargeAccount");
        public static final DataEntry rechargeChannel = session("GameFields.rechargeChannel");
        public static final DataEntry rechargeOrderNo = session("GameFields.rechargeOrderNo");
        public static final DataEntry rechargeStatusKey = session("GameFields.rechargeStatusKey");
        /**
         * The three rechargeValue entries and their three Key companions are six separate session
         * entries, paired only by their names.
         */
        public static final DataEntry rechargeValue1 = session("GameFields.rechargeValue1");
        public static final DataEntry rechargeValue1Key = session("GameFields.rechargeValue1Key");
        public static final DataEntry rechargeValue2 = session("GameFields.rechargeValue2");
        public static final DataEntry rechargeValue2Key = session("GameFields.rechargeValue2Key");
        public static final DataEntry rechargeValue3 = session("GameFields.rechargeValue3");
        public static final DataEntry rechargeValue3Key = session("GameFields.rechargeValue3Key");
        public static final DataEntry returnToGame = session("GameFields.returnToGame");
        public static final DataEntry seriesIdMapping = session("GameFields.seriesIdMapping");
        public static final DataEntry soundEnabled = NOTIFICATION_SOUND; // the options' sound and vibrate toggles, read by the lobby's alert
        public static final DataEntry teachingDoneKey = session("GameFields.teachingDoneKey");
        public static final DataEntry testModeEnabled = session("GameFields.testModeEnabled");
        public static final DataEntry textSizeIndex = TEXT_SIZE;
        public static final DataEntry timeoutEnabled = session("GameFields.timeoutEnabled");
        public static final DataEntry unreadChatCount = session("GameFields.unreadChatCount");
        /**
         * A session entry of its own; it is not the persistent TOKEN that username below is tied
         * to.
         */
        public static final DataEntry userKey = session("GameFields.userKey");
        // the login token again: what the start-up logs in with after the VIP upgrade (and clears when refused)
        public static final DataEntry username = TOKEN;
        public static final DataEntry versionLogSent = session("GameFields.versionLogSent");
        public static final DataEntry vibrateEnabled = NOTIFICATION_VIBRATE;
        /**
         * warningWords and SHIELDED_WORDS are separate session entries.
         */
        public static final DataEntry warningWords = session("GameFields.warningWords");
    }

    /**
     * ItemChange's entries are all session values. Its GAME_ID and GROUP_ID are separate from the
     * game and group entries in ItemFields, MemberFields, Jump and VirtualCard, each built with
     * its own holder prefix.
     */
    public static final class ItemChange {
        private ItemChange() {
        }

        public static final DataEntry CHANGE_BY_ITEM = session("ItemChange.CHANGE_BY_ITEM");
        public static final DataEntry GAME_ID = session("ItemChange.GAME_ID");
        public static final DataEntry GROUP_ID = session("ItemChange.GROUP_ID");
        public static final DataEntry ITEM_TYPE_NAME = session("ItemChange.ITEM_TYPE_NAME");
        public static final DataEntry PENDING_CHANGE = session("ItemChange.PENDING_CHANGE");
        public static final DataEntry REQUIREMENT = session("ItemChange.REQUIREMENT");
    }

    /**
     * All session entries, so the item in use and its target game and group are not kept past the
     * session.
     */
    public static final class ItemFields {
        private ItemFields() {
        }

        public static final DataEntry FROM_GM_PAGE = session("ItemFields.FROM_GM_PAGE");
        public static final DataEntry ITEM_BET = session("ItemFields.ITEM_BET");
        public static final DataEntry ITEM_GAME_ID = session("ItemFields.ITEM_GAME_ID");
        public static final DataEntry ITEM_GROUP_ID = session("ItemFields.ITEM_GROUP_ID");
        public static final DataEntry ITEM_ID = session("ItemFields.ITEM_ID");
        public static final DataEntry ITEM_NAME = session("ItemFields.ITEM_NAME");
        public static final DataEntry ITEM_TYPE = session("ItemFields.ITEM_TYPE");
        public static final DataEntry ITEM_USED = session("ItemFields.ITEM_USED");
        public static final DataEntry LOAD_FINISHED = session("ItemFields.LOAD_FINISHED");
        public static final DataEntry itemChangeFlag = session("ItemFields.itemChangeFlag");
        public static final DataEntry itemChangePending = session("ItemFields.itemChangePending");
        public static final DataEntry itemTargetGameId = session("ItemFields.itemTargetGameId");
        public static final DataEntry itemTargetGroupId = session("ItemFields.itemTargetGroupId");
        public static final DataEntry userItemId = session("ItemFields.userItemId");
    }

    /**
     * Session entries: pending, gameId and groupId are separate values under their own names.
     */
    public static final class Jump {
        private Jump() {
        }

        public static final DataEntry fishLobbySubGame = session("Jump.fishLobbySubGame");
        public static final DataEntry fromJump = session("Jump.fromJump");
        public static final DataEntry gameId = session("Jump.gameId");
        public static final DataEntry groupId = session("Jump.groupId");
        public static final DataEntry joinTypeOverride = session("Jump.joinTypeOverride");
        public static final DataEntry pending = session("Jump.pending");
    }

    /**
     * Member's entries are session values, separate from MemberFields' entries even where the
     * names are close, such as currentGameId and MemberFields.GAME_ID.
     */
    public static final class Member {
        private Member() {
        }

        public static final DataEntry H5_GAME_ID = session("Member.H5_GAME_ID");
        public static final DataEntry breakpointGameId = session("Member.breakpointGameId");
        public static final DataEntry breakpointGroupId = session("Member.breakpointGroupId");
        public static final DataEntry breakpointState = session("Member.breakpointState");
        public static final DataEntry currentGameId = session("Member.currentGameId");
        public static final DataEntry currentGroupId = session("Member.currentGroupId");
        public static final DataEntry developmentBank = session("Member.developmentBank");
        public static final DataEntry directorBank = session("Member.directorBank");
        public static final DataEntry levelUpBank = session("Member.levelUpBank");
        public static final DataEntry newsCleaned = session("Member.newsCleaned");
        public static final DataEntry profileIncomplete = session("Member.profileIncomplete");
        public static final DataEntry redownloadGameId = session("Member.redownloadGameId");
        public static final DataEntry sixBank = session("Member.sixBank");
    }

    /**
     * Many fields here are aliases into UserKeys, so loading this holder loads UserKeys too. The
     * only persistent entries here are ACCOUNT, LOGIN_TYPE and SOURCE_ID, through their UserKeys
     * targets, and NOTIFICATION_ENABLED, which is built here. Everything else ends with the
     * session.
     */
    public static final class MemberFields {
        private MemberFields() {
        }

        // the account name the member logged in with, as the account data page reads it (UserKeys.accountName)
        public static final DataEntry ACCOUNT = UserKeys.accountName;
        public static final DataEntry ACCOUNT_TYPE = session("MemberFields.ACCOUNT_TYPE");
        public static final DataEntry ADDRESS = session("MemberFields.ADDRESS");
        public static final DataEntry AVATAR_URL = session("MemberFields.AVATAR_URL");
        // the lobby init's web-login event flags (UserKeys.webloginEventFlag): award levels (1, 2, 16, 32), VIP change (1 << 15),
        // the minute (1 << 16) and daily (1 << 17) event bonuses still due; one value under these names
        public static final DataEntry AWARD_TYPE = UserKeys.webloginEventFlag;
        public static final DataEntry BIRTHDAY = session("MemberFields.BIRTHDAY");
        // the daily event is on (the lobby init's EventStatus, UserKeys.eventStatus): the lobby then claims its daily bonus
        public static final DataEntry BONUS_CHECK_ENABLED = UserKeys.eventStatus;
        public static final DataEntry BONUS_FLAGS = UserKeys.webloginEventFlag; // as AWARD_TYPE
        public static final DataEntry BONUS_RULES = session("MemberFields.BONUS_RULES");
        public static final DataEntry CREDIT = session("MemberFields.CREDIT");
        public static final DataEntry CS_VOICE_REVOKE = session("MemberFields.CS_VOICE_REVOKE");
        public static final DataEntry EVENT_FLAGS = UserKeys.webloginEventFlag; // as AWARD_TYPE
        public static final DataEntry EXPIRED_CHECK_TIME = session("MemberFields.EXPIRED_CHECK_TIME");
        public static final DataEntry GAME_1009_VALUE = session("MemberFields.GAME_1009_VALUE");
        public static final DataEntry GAME_1013_VALUE = session("MemberFields.GAME_1013_VALUE");
        public static final DataEntry GAME_1193_VALUE = session("MemberFields.GAME_1193_VALUE");
        public static final DataEntry GAME_1202_VALUE = session("MemberFields.GAME_1202_VALUE");
        public static final DataEntry GAME_1210_VALUE = session("MemberFields.GAME_1210_VALUE");
        public static final DataEntry GAME_1234_VALUE = session("MemberFields.GAME_1234_VALUE");
        public static final DataEntry GAME_ID = session("MemberFields.GAME_ID");
        public static final DataEntry GM_CONNECT_FAIL = session("MemberFields.GM_CONNECT_FAIL");
        public static final DataEntry GROUP_ID = session("MemberFields.GROUP_ID");
        public static final DataEntry HAS_NEW_INFO = session("MemberFields.HAS_NEW_INFO");
        public static final DataEntry HAS_NEW_SCRATCH_CARD = session("MemberFields.HAS_NEW_SCRATCH_CARD");
        public static final DataEntry IM_INFO_FIRST = session("MemberFields.IM_INFO_FIRST");
        public static final DataEntry IM_INFO_SECOND = session("MemberFields.IM_INFO_SECOND");
        public static final DataEntry IM_INFO_THIRD = session("MemberFields.IM_INFO_THIRD");
        public static final DataEntry IS_REGISTERED = session("MemberFields.IS_REGISTERED");
        public static final DataEntry LAST_SCRATCH_CARD_TIME = session("MemberFields.LAST_SCRATCH_CARD_TIME");
        /**
         * UserKeys.gameLevel is a separate DataEntry built with this very name string,
         * "MemberFields.LEVEL"; the two fields are not the same object.
         */
        public static final DataEntry LEVEL = session("MemberFields.LEVEL");
        /**
         * A session entry apart from ACCOUNT, which is persistent through UserKeys.accountName.
         */
        public static final DataEntry LOGIN_ACCOUNT = session("MemberFields.LOGIN_ACCOUNT");
        public static final DataEntry LOGIN_STATE = session("MemberFields.LOGIN_STATE");
        // how the member came in (1 account, 2 Facebook, 4 Google, 5 LINE, 6 phone): one value, as the login, the register
        // (SOURCE_ID) and the phone login (UserKeys.LOGIN_STYLE) set it
        public static final DataEntry LOGIN_TYPE = UserKeys.LOGIN_STYLE;
        /**
         * MEMBER_ID is also USER_ID below: one object.
         */
        public static final DataEntry MEMBER_ID = session("MemberFields.MEMBER_ID");
        public static final DataEntry MEMBER_KIND = session("MemberFields.MEMBER_KIND");
        public static final DataEntry MEMBER_TYPE = session("MemberFields.MEMBER_TYPE");
        public static final DataEntry NICKNAME = session("MemberFields.NICKNAME");
        public static final DataEntry NICKNAME_CHANGED = session("MemberFields.NICKNAME_CHANGED");
        /**
         * Persistent, and separate from GameFields.NOTIFICATION_ENABLED, which has its own name
         * and is aliased as appPushEnabled.
         */
        public static final DataEntry NOTIFICATION_ENABLED = persistent("MemberFields.NOTIFICATION_ENABLED");
        public static final DataEntry NOTIFY_BOX_ENABLED = session("MemberFields.NOTIFY_BOX_ENABLED");
        public static final DataEntry ONE_ON_ONE_MAX_COUNT = session("MemberFields.ONE_ON_ONE_MAX_COUNT");
        public static final DataEntry ONE_ON_ONE_SENT_COUNT = session("MemberFields.ONE_ON_ONE_SENT_COUNT");
        public static final DataEntry PENDING_BATTLE_GAME_ID = session("MemberFields.PENDING_BATTLE_GAME_ID");
        // the member's bound (verified, checked) phone: one value, as the login (UserKeys.isAuthMobile) and the register set it
        public static final DataEntry PHONE_BOUND = UserKeys.isAuthMobile;
        /**
         * Same object as PHONE_BOUND and phoneChecked; because it is UserKeys.isAuthMobile, it is
         * a session entry.
         */
        public static final DataEntry PHONE_VERIFIED = UserKeys.isAuthMobile;
        // the member's points: one value, as the lobby sets it (POINTS), the bank (POINT) and passbook (coinBalance) show it
        // and the card launch checks it (UserKeys.PROGRESS)
        public static final DataEntry POINT = UserKeys.PROGRESS;
        /**
         * POINT, POINTS, balance, UserKeys.COIN_POINT and UserKeys.coinBalance all hold
         * UserKeys.PROGRESS, whose name string is "MemberFields.POINTS" although it is declared in
         * UserKeys.
         */
        public static final DataEntry POINTS = UserKeys.PROGRESS;
        public static final DataEntry PRIVATE_MAX_COUNT = session("MemberFields.PRIVATE_MAX_COUNT");
        public static final DataEntry PRIVATE_SENT_COUNT = session("MemberFields.PRIVATE_SENT_COUNT");
        public static final DataEntry PROFILE_COMPLETED = session("MemberFields.PROFILE_COMPLETED");
        public static final DataEntry PROFILE_NICKNAME = session("MemberFields.PROFILE_NICKNAME");
        public static final DataEntry RESOURCE_FAIL_GAME = session("MemberFields.RESOURCE_FAIL_GAME");
        public static final DataEntry SKU_ID = session("MemberFields.SKU_ID");
        /**
         * Same object as LOGIN_TYPE; both persist across app starts because UserKeys.LOGIN_STYLE
         * is built with persistent().
         */
        public static final DataEntry SOURCE_ID = UserKeys.LOGIN_STYLE;
        public static final DataEntry STATUS = session("MemberFields.STATUS");
        public static final DataEntry SUB_MAX_COUNT = session("MemberFields.SUB_MAX_COUNT");
        public static final DataEntry SUB_SENT_COUNT = session("MemberFields.SUB_SENT_COUNT");
        public static final DataEntry TALK_COUNT_TIME = session("MemberFields.TALK_COUNT_TIME");
        public static final DataEntry TREASURE_OPENED = session("MemberFields.TREASURE_OPENED");
        public static final DataEntry TREASURE_PAGE_OPENED = session("MemberFields.TREASURE_PAGE_OPENED");
        public static final DataEntry TREASURE_STATUS = session("MemberFields.TREASURE_STATUS");
        public static final DataEntry USER_ID = MEMBER_ID; // read as the member id (chat report, background file, push service, roster owner)
        public static final DataEntry VIP_LEVEL = session("MemberFields.VIP_LEVEL");
        public static final DataEntry ZONE_ID = session("MemberFields.ZONE_ID");
        public static final DataEntry activityFlag = session("MemberFields.activityFlag");
        public static final DataEntry balance = POINTS; // read as the member's points (the battle hall's entry check)
        /**
         * The seven orientation entries are separate session values, one per game name.
         */
        public static final DataEntry blackJackOrientation = session("MemberFields.blackJackOrientation");
        public static final DataEntry chatRevoked = session("MemberFields.chatRevoked");
        public static final DataEntry closeFlag = session("MemberFields.closeFlag");
        public static final DataEntry giftDataKey = session("MemberFields.giftDataKey");
        public static final DataEntry lastGameId = session("MemberFields.lastGameId");
        public static final DataEntry lastGroupId = session("MemberFields.lastGroupId");
        public static final DataEntry lastHallGameId = session("MemberFields.lastHallGameId");
        public static final DataEntry luckyBingoOrientation = session("MemberFields.luckyBingoOrientation");
        public static final DataEntry mahjongOrientation = session("MemberFields.mahjongOrientation");
        /**
         * A third account entry, separate from ACCOUNT and LOGIN_ACCOUNT and, unlike ACCOUNT, not
         * persistent.
         */
        public static final DataEntry memberAccount = session("MemberFields.memberAccount");
        public static final DataEntry nioNioOrientation = session("MemberFields.nioNioOrientation");
        public static final DataEntry phoneChecked = UserKeys.isAuthMobile; // as PHONE_VERIFIED
        public static final DataEntry purchaseSkuKey = session("MemberFields.purchaseSkuKey");
        public static final DataEntry purchaseState = session("MemberFields.purchaseState");
        public static final DataEntry superBullOrientation = session("MemberFields.superBullOrientation");
        public static final DataEntry texasOrientation = session("MemberFields.texasOrientation");
        public static final DataEntry thirteenOrientation = session("MemberFields.thirteenOrientation");
    }

    /**
     * Holds the chat (IM) settings as session entries that do not outlive the session. sessionKey
     * reads GameFields, so loading this holder loads GameFields first.
     */
    public static final class ProfileKeys {
        private ProfileKeys() {
        }

        public static final DataEntry MUC_SERVER = session("ProfileKeys.MUC_SERVER");
        public static final DataEntry SALT = session("ProfileKeys.SALT");
        // the XMPP domain of chat jids: the IM server the app logs in to (imServer), one value
        public static final DataEntry chatDomain = session("ProfileKeys.imServer");
        public static final DataEntry currentChannel = session("ProfileKeys.currentChannel");
        public static final DataEntry imAppId = session("ProfileKeys.imAppId");
        public static final DataEntry imChannel = session("ProfileKeys.imChannel");
        public static final DataEntry imGroupId = session("ProfileKeys.imGroupId");
        public static final DataEntry imPassword = session("ProfileKeys.imPassword");
        public static final DataEntry imPort = session("ProfileKeys.imPort");
        public static final DataEntry imSecret = session("ProfileKeys.imSecret");
        /**
         * Built by its own session() call with the same name string as chatDomain above. The two
         * are therefore separate DataEntry objects carrying one name, and comparing them by
         * identity gives false.
         */
        public static final DataEntry imServer = session("ProfileKeys.imServer");
        public static final DataEntry imSignature = session("ProfileKeys.imSignature");
        public static final DataEntry imToken = session("ProfileKeys.imToken");
        public static final DataEntry imUserId = session("ProfileKeys.imUserId");
        /**
         * The only persistent entry in ProfileKeys, because it is GameFields.TOKEN itself.
         */
        public static final DataEntry sessionKey = GameFields.TOKEN; // the login token (see GameFields.SESSION_KEY)
    }

    /**
     * Screenshot's MIN_BET and MIN_WIN_RATE are separate session entries from ScreenshotFields'
     * UPLOAD_BET and UPLOAD_WIN_RATE.
     */
    public static final class Screenshot {
        private Screenshot() {
        }

        public static final DataEntry MIN_BET = session("Screenshot.MIN_BET");
        public static final DataEntry MIN_WIN_RATE = session("Screenshot.MIN_WIN_RATE");
        public static final DataEntry casinoRule = session("Screenshot.casinoRule");
        public static final DataEntry gameRule = session("Screenshot.gameRule");
    }

    public static final class ScreenshotFields {
        private ScreenshotFields() {
        }

        public static final DataEntry UPLOAD_BET = session("ScreenshotFields.UPLOAD_BET");
        public static final DataEntry UPLOAD_WIN_RATE = session("ScreenshotFields.UPLOAD_WIN_RATE");
    }

    /**
     * All session entries; only TEL is an alias, of UserKeys.mobile.
     */
    public static final class UserInfoKeys {
        private UserInfoKeys() {
        }

        public static final DataEntry ADDRESS_EXTRA = session("UserInfoKeys.ADDRESS_EXTRA");
        public static final DataEntry DESCRIPTION = session("UserInfoKeys.DESCRIPTION");
        public static final DataEntry EMAIL = session("UserInfoKeys.EMAIL");
        public static final DataEntry NAME = session("UserInfoKeys.NAME");
        public static final DataEntry PHONE = session("UserInfoKeys.PHONE");
        public static final DataEntry RECEIPT_TYPE = session("UserInfoKeys.RECEIPT_TYPE");
        public static final DataEntry REFERRAL = session("UserInfoKeys.REFERRAL");
        public static final DataEntry TEL = UserKeys.mobile; // the member info's Tel: the bound phone the account page shows
        public static final DataEntry ZONE_AREA_CODE = session("UserInfoKeys.ZONE_AREA_CODE");
        public static final DataEntry ZONE_CODE = session("UserInfoKeys.ZONE_CODE");
    }

    /**
     * The target of most cross-holder aliases. Its initializers name no other holder, so loading
     * it never starts another holder's class initialization, and MemberFields and UserInfoKeys
     * depend on it without a cycle. A reference back from here into a holder that reads UserKeys
     * would form a cycle in which one alias could read null.
     */
    public static final class UserKeys {
        private UserKeys() {
        }

        public static final DataEntry BANK_EVENT_TYPE = session("UserKeys.BANK_EVENT_TYPE");
        /**
         * Persistent, kept across app starts and resets.
         */
        public static final DataEntry ENVIRONMENT_DATA = persistent("UserKeys.ENVIRONMENT_DATA");
        public static final DataEntry EXTRA_FLAG = session("UserKeys.EXTRA_FLAG");
        /**
         * LAST_BULLETIN_DATE and SHOWN_BULLETIN_IDS are both persistent, so the bulletins already
         * shown stay recorded across app starts and resets.
         */
        public static final DataEntry LAST_BULLETIN_DATE = persistent("UserKeys.LAST_BULLETIN_DATE");
        public static final DataEntry LOGIN_FLAG = session("UserKeys.LOGIN_FLAG");
        /**
         * Persistent; MemberFields.LOGIN_TYPE and MemberFields.SOURCE_ID are this same object.
         */
        public static final DataEntry LOGIN_STYLE = persistent("UserKeys.LOGIN_STYLE");
        public static final DataEntry PRODUCT_ID = session("UserKeys.PRODUCT_ID");
        /**
         * A session entry named "MemberFields.POINTS". COIN_POINT and coinBalance here, and POINT,
         * POINTS and balance in MemberFields, are all this object, so the member's points live
         * under one entry.
         */
        public static final DataEntry PROGRESS = session("MemberFields.POINTS");
        public static final DataEntry COIN_POINT = PROGRESS; // the bag's coins: the member's points (refreshed on UPDATE_POINT)
        /**
         * Persistent, kept across app starts and resets.
         */
        public static final DataEntry REGISTRATION_METHOD = persistent("UserKeys.REGISTRATION_METHOD");
        public static final DataEntry SHOWN_BULLETIN_IDS = persistent("UserKeys.SHOWN_BULLETIN_IDS");
        public static final DataEntry START_FLAGS = session("UserKeys.START_FLAGS");
        public static final DataEntry TOP_UP_AMOUNT = session("UserKeys.TOP_UP_AMOUNT");
        public static final DataEntry VERIFIED = session("UserKeys.VERIFIED");
        /**
         * Also reached as cardType below, the same object.
         */
        public static final DataEntry accountLevel = session("UserKeys.accountLevel");
        /**
         * Persistent, named "MemberFields.ACCOUNT"; MemberFields.ACCOUNT is this same object,
         * which is why that member field outlives the session.
         */
        public static final DataEntry accountName = persistent("MemberFields.ACCOUNT");
        public static final DataEntry activePoint = session("UserKeys.activePoint");
        public static final DataEntry activeShow = session("UserKeys.activeShow");
        public static final DataEntry activeShowCount = session("UserKeys.activeShowCount");
        public static final DataEntry appraisal = session("UserKeys.appraisal");
        public static final DataEntry badgeUrl = session("UserKeys.badgeUrl");
        public static final DataEntry bankTarget = session("UserKeys.bankTarget");
        public static final DataEntry bankTargetId = session("UserKeys.bankTargetId");
        // the member card's type is the account level the lobby init gives (0: may not transfer points)
        public static final DataEntry cardType = accountLevel;
        public static final DataEntry coin = session("UserKeys.coin");
        /**
         * Same object as PROGRESS above.
         */
        public static final DataEntry coinBalance = PROGRESS;
        public static final DataEntry entryType = session("UserKeys.entryType");
        /**
         * Also MemberFields.BONUS_CHECK_ENABLED, the same session object.
         */
        public static final DataEntry eventStatus = session("UserKeys.eventStatus");
        // the lobby init's game level is the member's level (Lv.) the lobby and the member page show
        public static final DataEntry gameLevel = session("MemberFields.LEVEL");
        public static final DataEntry giftPurchase = session("UserKeys.giftPurchase");
        public static final DataEntry giftPurchaseData = session("UserKeys.giftPurchaseData");
        public static final DataEntry hideChatData = session("UserKeys.hideChatData");
        /**
         * A session entry shared by MemberFields.PHONE_BOUND, PHONE_VERIFIED and phoneChecked.
         */
        public static final DataEntry isAuthMobile = session("UserKeys.isAuthMobile");
        public static final DataEntry isVip = session("UserKeys.isVip");
        /**
         * Also UserInfoKeys.TEL, the same session object.
         */
        public static final DataEntry mobile = session("UserKeys.mobile");
        public static final DataEntry newsShow = session("UserKeys.newsShow");
        public static final DataEntry newsShowCount = session("UserKeys.newsShowCount");
        public static final DataEntry opNotificationEnabled = session("UserKeys.opNotificationEnabled");
        public static final DataEntry packageId = session("UserKeys.packageId");
        public static final DataEntry rank = session("UserKeys.rank");
        public static final DataEntry readActiveIds = session("UserKeys.readActiveIds");
        /**
         * Persistent; reserveSeatEnabled below is this same object.
         */
        public static final DataEntry reserveSeatNotificationEnabled = persistent("UserKeys.reserveSeatNotificationEnabled");
        /**
         * The qualified name UserKeys.reserveSeatNotificationEnabled, used inside UserKeys, reads
         * the field just above, which is already set because it is declared first.
         */
        public static final DataEntry reserveSeatEnabled = UserKeys.reserveSeatNotificationEnabled; // the settings switch: one value
        public static final DataEntry showRedPoint = session("UserKeys.showRedPoint");
        public static final DataEntry storedData = session("UserKeys.storedData");
        /**
         * A session entry shared by MemberFields.AWARD_TYPE, BONUS_FLAGS and EVENT_FLAGS and read
         * as a bit set. For example, a value of 131074 is 2 | (1 << 17), since 1 << 17 is 131072.
         */
        public static final DataEntry webloginEventFlag = session("UserKeys.webloginEventFlag");
    }

    /**
     * All session entries, so the card's number, game, item and launchedByCard mark end with the
     * session.
     */
    public static final class VirtualCard {
        private VirtualCard() {
        }

        public static final DataEntry cardNo = session("VirtualCard.cardNo");
        public static final DataEntry gameId = session("VirtualCard.gameId");
        public static final DataEntry gameName = session("VirtualCard.gameName");
        public static final DataEntry groupId = session("VirtualCard.groupId");
        public static final DataEntry itemName = session("VirtualCard.itemName");
        public static final DataEntry itemType = session("VirtualCard.itemType");
        public static final DataEntry launchedByCard = session("VirtualCard.launchedByCard");
    }

    /**
     * Holds the values the heartbeat writes from its reply, under three names for the offset.
     */
    public static final class Website {
        private Website() {
        }

        public static final DataEntry PRODUCT_NAME = session("Website.PRODUCT_NAME");
        /**
         * Written by the heartbeat as a string: device time minus the reply's TimeStamp. For
         * example, a device at 10000 ms and a TimeStamp of 4000 give "6000", and the server's time
         * is then the device time minus 6000. A device clock behind the server gives a negative
         * number.
         */
        public static final DataEntry SERVER_TIME_OFFSET = session("Website.SERVER_TIME_OFFSET");
        // the device clock's lead on the server's (now - offset = the server's time): one value, three names
        public static final DataEntry TIME_OFFSET = SERVER_TIME_OFFSET;
        /**
         * Holds the reply's TimeStamp as optString returns it. It is written only when the
         * heartbeat reply has that key, so between heartbeats it keeps the last server time seen,
         * not the current one.
         */
        public static final DataEntry TIME_STAMP = session("Website.TIME_STAMP");
        /**
         * Same object as SERVER_TIME_OFFSET: reading it gives the offset string described above.
         */
        public static final DataEntry serverTime = SERVER_TIME_OFFSET;
    }
}
