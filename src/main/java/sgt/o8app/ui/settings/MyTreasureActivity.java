/*
 * Shows the member's treasure items together with gift market entries in one pull-to-load list,
 * and lets the member claim a single item or all gifts at once. Each load runs as a chain of
 * request callbacks: the item rules are loaded once, then the member's treasure list, whose rows
 * are named and filled in from those rules, and then market pages of up to 100 entries, appended
 * as type-4 rows. Claims go through GetGiftsRequest or GetAllGiftsRequest, show a result dialog,
 * and closing that dialog reloads the whole chain. The shared treasureList is the adapter's
 * backing list, so every callback edits it in place and then calls refreshList. The dialogType
 * field records which common dialog was last asked for, and the shared dialog listener acts on it.
 */
package sgt.o8app.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;

import com.sgt.apk.R;

import data.ExpiredItemResponse.ExpiredItem;
import data.GetGiftResponse.GetGiftResult;
import data.GiftMarketApi.GiftMarketItem;
import data.GiftMarketApi.GiftMarketListResult;
import data.ItemRule.ItemRuleEntry;
import protocol.MemberVTList2Data.MemberVTList2Result;
import protocol.MemberVTList2Data.TreasureItem;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.maxwin.view.XListView;

import sgt.o8app.main.GiftItemRuleManager;
import sgt.o8app.main.ImageLoader;
import sgt.o8app.main.AppConstants.TreasureDimens;
import sgt.o8app.ui.common.ActivityDialog;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.TreasureInfoDialog;
import sgt.o8app.ui.common.ViewScaler;
import sgt.o8app.ui.common.WebViewActivity;
import sgt.o8app.ui.game.GameActivity;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.BagItem;
import sgt.utils.website.model.Gift;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ImageUrls;
import sgt.utils.website.model.GiftDetail;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.ExpiredItemRequest;
import sgt.utils.website.request.GetAllGiftsRequest;
import sgt.utils.website.request.GetGiftMarketListRequest;
import sgt.utils.website.request.GetGiftsRequest;
import sgt.utils.website.request.ItemListRequest;
import sgt.utils.website.request.MemberVTList2Request;

import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

/**
 * Screen that lists claimable treasures and market gifts. The data comes from several chained
 * website requests and is kept in treasureList between callbacks.
 */
public class MyTreasureActivity extends BaseActivity {

    private Handler handler;
    /**
     * Pull-to-load list; its load-more gesture is switched on only while the market list reports
     * more entries than have been loaded.
     */
    private XListView listView = null;
    private TextView emptyView = null;
    private RelativeLayout gameTypeButton = null;
    private RelativeLayout deadlineButton = null;

    /**
     * Backing list shared by reference with the adapter. Callbacks clear it, filter it and append
     * to it, and refreshList then tells the adapter to redraw.
     */
    private List<TreasureItem> treasureList = new ArrayList<>();
    private TreasureAdapter adapter = null;

    private TreasureInfoDialog treasureInfoDialog = null;
    /**
     * Link target for the info dialog's link button. It is kept in a field because the link click
     * arrives later, through infoDialogListener.
     */
    private String infoUrl = null;

    private ActivityDialog activityDialog = null;

    /**
     * Type of the last common dialog requested. commonDialogListener reads it to decide what a
     * button press does.
     */
    private DialogType dialogType = DialogType.NORMAL;

    /**
     * Set only when a single item is claimed from the list. The claim callbacks use it to log the
     * received item names once and then clear it.
     */
    private boolean awaitingGift = false;

    private Boolean loading = false;

    /**
     * Next market page to request, starting at 1. It is reset to 1 on each treasure reload and
     * advanced only after a successful page.
     */
    private int pageIndex = 1;
    /**
     * Running count of market entries loaded since the last reset. It is compared with the server
     * total to decide whether more pages can be pulled.
     */
    private int loadedCount = 0;


    @Override
    protected String getPageTag() {
        return this.getClass().getName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_treasure;
    }

    @Override
    protected void onAfterCreate() {
        // The progress indicator stays up until one of the list callbacks dismisses it.
        showProgress(getString(R.string.progress_message_loading));

        // Records in the shared model that the treasure page has been opened.
        ModelHelper.setInt(GlobalModel.MemberFields.TREASURE_PAGE_OPENED, 1);

        // Day-level pattern: two times that format to the same string fall on the same calendar
        // day, so the expiry check runs at most once per day.
        Format format = new SimpleDateFormat("yyyy/MM/dd");
        String selectedDayStamp = "";

        // The website time stamp is parsed as epoch milliseconds. If it is missing or empty,
        // selectedDayStamp stays "" and can never equal a formatted date, so the expiry check
        // always runs.
        String timeStampStr = ModelHelper.getString(GlobalModel.Website.TIME_STAMP);
        if (timeStampStr != null && timeStampStr.length() > 0) {
            long timestamp = Long.parseLong(timeStampStr);
            selectedDayStamp = format.format(timestamp);

        }

        // 跟今天的日期天數不同 才去檢查是否過期
        if (!selectedDayStamp.equals(format.format(ModelHelper.getLong(GlobalModel.MemberFields.EXPIRED_CHECK_TIME)))) {
            // check expired item list
            new ExpiredItemRequest(expiredItemListener).send();
        }

        // Title bar and views are set up after the expiry request is sent. Its listener only shows
        // a dialog, so its result is handled once the activity is fully set up.
        handler = new Handler();
        initTitleBar();
        initViews();
    }

    @Override
    protected void onResumed() {
        // Runs on every resume, so the list is reloaded each time the screen comes back to the
        // front. When the rules are not loaded yet, their success callback starts the same
        // treasure request afterwards.
        if (GiftItemRuleManager.isLoaded()) {
            new MemberVTList2Request(treasureDataListener).send();
            loading = false;
        } else {
            new ItemListRequest(itemRuleListener).send();
        }
    }

    private void initViews() {
        // Both filter buttons are looked up but kept hidden. Pull-to-refresh stays off, and
        // pull-to-load is switched on later by the market list callback.
        listView = (XListView) findViewById(R.id.myTreasure_lv_myList);
        emptyView = (TextView) findViewById(R.id.myTreasure_tv_noRecord);
        gameTypeButton = (RelativeLayout) findViewById(R.id.myTreasure_btn_gameType);
        deadlineButton = (RelativeLayout) findViewById(R.id.myTreasure_btn_deadline);

        gameTypeButton.setVisibility(View.GONE);
        deadlineButton.setVisibility(View.GONE);

        listView.setOnItemClickListener(itemClickListener);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        listView.setXListViewListener(listViewListener);
    }

    private void initTitleBar() {
        // Title bar
        setTitleResId(R.string.myTreasure_title);
        setBackClickListener(topBarClickListener);

        // The right-hand top bar button is the "open all" action. It opens a confirmation dialog
        // whose OK button sends GetAllGiftsRequest.
        setNextTextResId(R.string.myTreasure_openAll);
        setNextClickListener(topBarClickListener);

    }

    /**
     * Dismisses and drops the info dialog only while it is showing. A dialog that is already
     * hidden keeps its reference.
     */
    private void dismissInfoDialog() {
        if (treasureInfoDialog != null && treasureInfoDialog.isShowing()) {
            treasureInfoDialog.dismiss();
            treasureInfoDialog = null;
        }
    }

    /**
     * Same rule as dismissInfoDialog: the reference is cleared only when a showing dialog is
     * dismissed.
     */
    private void dismissActivityDialog() {
        if (activityDialog != null && activityDialog.isShowing()) {
            activityDialog.dismiss();
            activityDialog = null;
        }
    }

    private View.OnClickListener topBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.topbar_btn_back:
                    finish();
                    break;
                case R.id.topbar_btn_next:
                    // Repeated taps within ClickGuard's window are ignored, so the confirmation
                    // dialog is not asked for twice.
                    if (ClickGuard.isFastClick()) {
                        return;
                    }
                    showCommonDialog(getString(R.string.treasureMessage_msg_open_hint), null,
                            DialogType.OPEN_BAG_HINT);
                    break;

            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Prevent multiple clicking
            if (ClickGuard.isFastClick()) {
                return;
            }
            // Adapter positions are offset by the list's header views, so the header count is
            // subtracted to index treasureList.
            TreasureItem item = treasureList.get(position
                    - listView.getHeaderViewsCount());

            switch (item.itemType) {
                // Type 2 is a level-locked box. It can be claimed only when its openLevel is at or
                // below the member's level; otherwise the rule's info dialog explains the lock.
                case 2:
                    // 看自己的遊戲等級是否可以開啟此Level
                    if (item.openLevel <= ModelHelper.getInt(GlobalModel.MemberFields.LEVEL)) {

                        GameActivity currentGameAcitivity = GameActivity
                                .getGameActivity();

                        // A claim is sent only when no game screen is active; otherwise a message
                        // dialog is shown instead. Item clicks are detached until getGiftListener
                        // answers, so a second tap cannot send a second claim.
                        if (currentGameAcitivity == null) {
                            listView.setOnItemClickListener(null);
                            showProgress(getString(R.string.progress_message_processing));

                            // The claim request takes a list of gifts; here it holds exactly one,
                            // built from the row's actId and code.
                            List<Gift> gifts = new ArrayList<Gift>();
                            Gift gift = new Gift();
                            gift.actId = item.actId;
                            gift.code = item.code;
                            gifts.add(gift);

                            Logger.report("Get treasure", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                                    + " ,ItemName: " + item.itemName + " ,ItemActID: " + item.actId);

                            MyTreasureActivity.this.awaitingGift = true;
                            GetGiftsRequest r = new GetGiftsRequest(getGiftListener);
                            r.setParameter(gifts);
                            r.send();
                        } else {
                            showCommonDialog(getString(R.string.treasureMessage_msg), null,
                                    DialogType.TREASURE_BOX);
                        }
                    } else {
                        // 打開寶箱等級不足 彈出提示
                        ItemRuleEntry rule = GiftItemRuleManager
                                .getRule(item.itemId);
                        showInfoDialog(rule.imageUrl, rule.info, rule.linkUrl);
                    }
                    break;
                // Type 3 rows open the bank top-up page in the in-app web view. The page address
                // is built from the website's first base URL.
                case 3:
                    String url = WebsiteFacade.getInstance().getUrl(0) + "/MVC/DynamicPages/MobileApp/Bank/PointBuyType";
                    Intent intent = new Intent(MyTreasureActivity.this, WebViewActivity.class);
                    intent.putExtra("title", getString(R.string.bank_top_up_title));
                    intent.putExtra("url", url);
                    startActivity(intent);
                    break;
                // Type 4 is a market gift. It needs both the general level (openLevel) and the VIP
                // level (requiredLevel); for example openLevel 10 and requiredLevel 2 need level
                // 10 or more and VIP 2 or more.
                case 4:
                    // 看自己的遊戲等級是否可以開啟此Level
                    if (item.openLevel <= ModelHelper.getInt(GlobalModel.MemberFields.LEVEL)
                            && item.requiredLevel <= ModelHelper.getInt(GlobalModel.MemberFields.VIP_LEVEL)) {

                        GameActivity currentGameAcitivity = GameActivity
                                .getGameActivity();

                        if (currentGameAcitivity == null) {
                            // Same single-claim path as type 2: clicks are detached, one Gift is
                            // sent, and awaitingGift turns on the name logging in the callback.
                            listView.setOnItemClickListener(null);
                            showProgress(getString(R.string.progress_message_processing));

                            List<Gift> gifts = new ArrayList<Gift>();
                            Gift gift = new Gift();
                            gift.actId = item.actId;
                            gift.code = item.code;
                            gifts.add(gift);

                            Logger.report("Get treasure", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                                    + " ,ItemName: " + item.itemName + " ,ItemActID: " + item.actId);

                            MyTreasureActivity.this.awaitingGift = true;
                            GetGiftsRequest r = new GetGiftsRequest(getGiftListener);
                            r.setParameter(gifts);
                            r.send();
                        } else {
                            showCommonDialog(getString(R.string.treasureMessage_msg_other, item.itemName), null,
                                    DialogType.TREASURE_BOX);
                        }
                    } else {
                        showCommonDialog(getString(R.string.treasureMessage_msg_bag), null,
                                DialogType.TREASURE_BOX);
                    }
                    break;

            }
        }
    };

    private XListView.IXListViewListener listViewListener = new XListView.IXListViewListener() {
        @Override
        public void onLoadMore() {
            // Requests the next market page of up to 100 entries, using pageIndex as advanced by
            // the last successful page.
            showProgress(getString(R.string.progress_message_loading));

            GetGiftMarketListRequest r = new GetGiftMarketListRequest(marketListListener);
            r.setParameter(pageIndex, 100);
            r.send();
        }

        @Override
        public void onRefresh() {

        }
    };

    /**
     * Closing either result dialog (expired items or claimed items) reloads the treasure list, so
     * claimed or expired rows disappear. The other callbacks do nothing.
     */
    private ActivityDialog.ActivityListener activityDialogListener = new ActivityDialog.ActivityListener() {
        @Override
        public void onCloseClicked() {
            activityDialog.dismiss();
            activityDialog = null;
            showProgress(getString(R.string.progress_message_loading));
            new MemberVTList2Request(treasureDataListener).send();
        }

        @Override
        public void onCheckClicked() {
        }

        @Override
        public void onTabSelected(int index) {
        }

        @Override
        public void onPicClicked() {
        }
    };

    private TreasureInfoDialog.TreasureInfoListener infoDialogListener = new TreasureInfoDialog.TreasureInfoListener() {
        // The link button opens infoUrl, as saved by showInfoDialog, in the in-app web view.
        @Override
        public void onLinkClick() {
            dismissInfoDialog();
            Intent intent = new Intent(MyTreasureActivity.this,
                    WebViewActivity.class);
            intent.putExtra("title", getString(R.string.myTreasure_treasureInfo));
            intent.putExtra("url", infoUrl);
            startActivity(intent);
        }

        @Override
        public void onClose() {
            dismissInfoDialog();
        }
    };

    private CommonDialog.NoOpButtonListener commonDialogListener = new CommonDialog.NoOpButtonListener() {
        @Override
        public void onSingleClick() {
            // The single button only dismisses, except after a claim-all timeout, where it also
            // reloads the list so the member sees what was actually claimed.
            dismissDialog();

            if (dialogType == DialogType.OPEN_BAG_TIMEOUT) {
                new MemberVTList2Request(treasureDataListener).send();
            }
        }

        @Override
        public void onLeftClick() {
            dismissDialog();
        }

        @Override
        public void onRightClick() {
            // The right button's action depends on dialogType. COUPON opens the explanation page
            // in an external browser, and OPEN_BAG_HINT sends the claim-all request with the top
            // bar button disabled until the answer arrives. The dialog is dismissed in every case.
            if (dialogType == DialogType.COUPON) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri
                        .parse("https://static.game-portal.example/mobile/Explanation/NoviceEgg.html"));
                startActivity(intent);
            } else if (dialogType == DialogType.OPEN_BAG_HINT) {
                showProgress(getString(R.string.progress_message_processing));
                setNextEnabled(false);
                new GetAllGiftsRequest(getAllGiftsListener).send();
            }
            dismissDialog();
        }
    };

    /**
     * Errors are only logged. The stored check time is not updated, so the check is sent again the
     * next time the screen is created.
     */
    private ExpiredItemRequest.ExpiredItemListener expiredItemListener = new ExpiredItemRequest.ExpiredItemListener() {
        @Override
        public void onError(String message) {
            Logger.error("receive get expired item response Error:\n" + message);
            Logger.report("receive get expired Error:\n", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                    + "Error:" + message);

        }

        @Override
        public void onSuccess(int resultCode, String resultMessage, List<ExpiredItem> expiredItemList) {
            // The expired-items dialog is shown only for resultCode 1 with a non-empty list.
            if (resultCode == 1) {
                // show dialog
                if (expiredItemList != null && expiredItemList.size() > 0) {
                    showExpiredDialog(R.string.activityDialog_title_itemExpired, expiredItemList);
                    Logger.report("receive get expired onResponse:\n", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                            + "resultCode:" + resultCode + "resultMessage:" + resultMessage
                            + "ExpirationInfo:" + expiredItemList.toString());
                }
            }
            // update timeStamp
            String timeStampStr = ModelHelper.getString(GlobalModel.Website.TIME_STAMP);
            if (timeStampStr != null && timeStampStr.length() > 0) {
                long timestamp = Long.parseLong(timeStampStr);
                ModelHelper.setLong(GlobalModel.MemberFields.EXPIRED_CHECK_TIME, timestamp);
            }
            Logger.report("receive get expired onResponse:\n", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                    + "resultCode:" + resultCode + "resultMessage:" + resultMessage);
        }
    };

    /**
     * On failure the list is hidden and the empty view shown, because without rules no row can be
     * named.
     */
    private ItemListRequest.ItemRuleListener itemRuleListener = new ItemListRequest.ItemRuleListener() {
        @Override
        public void onError(String message) {
            Logger.error("receive get ItemList rule response Error:\n" + message);
            Logger.report("receive get ItemList rule Error:\n", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                    + "Error:" + message);
            dismissProgress();
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onSuccess(List<ItemRuleEntry> listItemData) {
            // Rules must be stored before the treasure request, because its callback looks up
            // every row's rule.
            GiftItemRuleManager.init(listItemData);
            new MemberVTList2Request(treasureDataListener).send();
            loading = false;
            Logger.report("receive get ItemList rule onResponse:\n", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                    + "ItemData:" + listItemData.toString());
        }
    };

    /**
     * On failure the empty view replaces the list, and no market page is requested.
     */
    private MemberVTList2Request.MemberVTList2Listener treasureDataListener = new MemberVTList2Request.MemberVTList2Listener() {
        @Override
        public void onError(String message) {
            Logger.error("receive get treasure data response Error:\n" + message);
            Logger.report("receive get treasure data error", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                    + "Error:" + message);
            dismissProgress();
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onSuccess(MemberVTList2Result responseObject) {
            Logger.report("receive get treasure data", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
            if (responseObject.resultCode == 1) {
                // The list is cleared only on resultCode 1. On any other code the old treasure rows
                // stay, and market pages are still requested and appended below them.
                treasureList.clear();

                // Iterates a copy because unknown rows are removed from responseObject.items
                // inside the loop; removing from the list being iterated would throw
                // ConcurrentModificationException.
                for (TreasureItem item : new ArrayList<>(responseObject.items)) {

                    // Type 1 rows are never added, and rows of other types are kept only when a
                    // rule exists for their itemId.
                    if (item.itemType != 1) {
                        ItemRuleEntry rule = GiftItemRuleManager.getRule(item.itemId);
                        if (rule != null) {

                            // Name, description and claim code are overwritten from the rule, so
                            // the server's own text for these fields is not shown.
                            item.itemName = rule.itemName;    // 名稱

                            item.description = rule.description;    // 下段文字的說明
                            item.code = rule.code;    // 用與SET到API中的值

                            // 要看是否有等級限制
                            if (item.itemType == 2) // 可以開啟(看等級限制)
                            {
                                // The format strings take the open level as a string argument. For
                                // example, a nameFormat of "Box Lv.%s" with openLevel 5 gives "Box
                                // Lv.5".
                                String nameFormat = rule.nameFormat;
                                if (nameFormat != null && nameFormat.length() > 0) {
                                    item.itemName = String.format(rule.nameFormat, String.valueOf(item.openLevel));
                                }

                                String descFormat = rule.descriptionFormat;
                                if (descFormat != null && descFormat.length() > 0) {
                                    item.description = String.format(rule.descriptionFormat, String.valueOf(item.openLevel));
                                }

                                // 先以等於或小於此等級都用 ... 1.png 都是可開啟 (不管VIP)
                                int level = ModelHelper.getInt(GlobalModel.MemberFields.LEVEL);

                                // Icon chosen by lock state: with itemId 12 and the member at
                                // level 6, openLevel 5 gives baseUrl + "12_1.png", while openLevel
                                // 8 gives baseUrl + "12_0.png".
                                if (item.openLevel <= level) {
                                    item.iconUrl = ImageUrls.baseUrl + item.itemId + "_1.png";
                                } else // 如果等级不足-> ... 0.png
                                {
                                    item.iconUrl = ImageUrls.baseUrl + item.itemId + "_0.png";
                                }
                            }

                            Logger.report("receive get treasure data success",
                                    String.format("MemberID: %s, ItemType: %s, ItemID: %s, ItemName: %s, ActID: %s, OpenLevel: %s",
                                            ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID), item.itemType, item.itemId,
                                            item.itemName, item.actId, item.openLevel));

                            treasureList.add(item);
                        } else {
                            // 找不到ItemID
                            Logger.report("receive get treasure data error",
                                    String.format("MemberID: %s, ItemID not found (%s [ItemName: %s- ItemType: %s])",
                                            ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID), item.itemId, item.itemName,
                                            item.itemType));

                            responseObject.items.remove(item);
                        }
                    }
                }
            } else {
                Logger.report("receive get treasure data response Error :", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                        + responseObject.resultCode + " ResultCode: " + responseObject.resultCode
                        + " ResultMessage: " + responseObject.resultMessage);
            }

            // Old market rows are removed, walking backwards so that each removal does not shift
            // the indexes still to be checked. The market list is then reloaded from page 1, and
            // the counters reset to match.
            for (int i = treasureList.size() - 1; i >= 0; i--) {
                if (treasureList.get(i).itemType == 4) {
                    treasureList.remove(i);
                }
            }
            pageIndex = 1;
            loadedCount = 0;

            GetGiftMarketListRequest r = new GetGiftMarketListRequest(marketListListener);
            r.setParameter(pageIndex, 100);
            r.send();
        }
    };

    /**
     * Every market response, success or error, ends in refreshList, so the rows from the treasure
     * request are shown even when the market call fails.
     */
    private GetGiftMarketListRequest.Listener marketListListener = new GetGiftMarketListRequest.Listener() {

        @Override
        public void onError(String message) {
            Logger.error("receive get gift market list response Error:\n" + message);

            Logger.report("receive get gift market list Error:\n", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                    + "Error:" + message);
            dismissProgress();
            refreshList();
        }

        @Override
        public void onSuccess(GiftMarketListResult responseObject) {
            if (responseObject.code == 1) {
                // "Open all" is enabled only when this market page returned at least one entry.
                setNextEnabled((responseObject.items.size() > 0));

                for (GiftMarketItem giftMarketItem : responseObject.items) {

                    // Each market entry becomes a type-4 row with count 1 and an empty
                    // description. Its icon, levels, name and claim code come straight from the
                    // entry.
                    TreasureItem item = new TreasureItem();

                    item.actId = giftMarketItem.gift.actId;
                    item.count = 1;
                    item.description = "";   // 下段文字說明
                    item.iconUrl = giftMarketItem.imageUrl;
                    item.openLevel = giftMarketItem.openLevel;
                    item.requiredLevel = giftMarketItem.requiredLevel;
                    item.itemName = giftMarketItem.name;
                    item.itemType = 4;
                    item.code = giftMarketItem.gift.code;

                    // Only the date part of the expiry is kept: for example "2020-05-06 10:00:00"
                    // parses and is shown as "2020/05/06". If parsing fails, timeText keeps
                    // whatever the new item held and the row is still added.
                    try {
                        // Parse string to date
                        Date expDate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault())
                                .parse(giftMarketItem.expireTime);
                        // Format to string
                        item.timeText = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(expDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    treasureList.add(item);

                    Logger.report("receive get gift market list onResponse:\n",
                            "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                                    + "ResponseData:" + treasureList.toString());
                }

                // Pull-to-load stays on until the loaded count equals the server total. For
                // example, with a total of 250, pages of 100, 100 and 50 bring loadedCount to 250
                // after the third page and switch it off.
                loadedCount += responseObject.items.size();
                if (responseObject.total == loadedCount)
                    listView.setPullLoadEnable(false);
                else
                    listView.setPullLoadEnable(true);
                // Advanced only on code 1, so a failed page is requested again on the next pull.
                pageIndex++;
            }
            dismissProgress();
            refreshList();
        }
    };

    /**
     * Both callbacks put back the item click listener that was detached when the claim was sent.
     */
    private GetGiftsRequest.GetGiftsListener getGiftListener = new GetGiftsRequest.GetGiftsListener() {
        @Override
        public void onError(String message) {
            listView.setOnItemClickListener(itemClickListener);
            Logger.error("receive get gifts response Error:\n" + message);
            Logger.report("receive get gifts Error:\n", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                    + "Error:" + message);
            dismissProgress();
            Toast.makeText(MyTreasureActivity.this,
                    getString(R.string.myTreasure_error_message),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(GetGiftResult resultObject) {
            dismissProgress();
            int resultCode = resultObject.resultCode;
            // On success the claimed items are shown in the detail dialog, and closing it reloads
            // the list. On any other code the message is shown and the list reloads at once.
            if (resultCode == 1) {
                Toast.makeText(MyTreasureActivity.this, getString(R.string.getGift_alreadyGet), Toast.LENGTH_SHORT).show();
                showAllGetDialog(R.string.activityDialog_title_allGet,
                        resultObject.bagItems, resultObject.giftDetails);

                if (awaitingGift) {
                    awaitingGift = false;
                    // 取得名稱
                    for (BagItem item : resultObject.bagItems) {

                        Logger.report("Get treasure Response", "MemeberID: "
                                + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                                + " ,ItemName: " + item.itemName);
                    }
                    for (GiftDetail item : resultObject.giftDetails) {
                        Logger.report("Get treasure Response", "MemeberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                                        + " ,ItemID: " + item.itemId);

                        // Display name for the log: the bare itemId when there is no rule, the
                        // rule's nameFormat filled with the detail's value when both are
                        // non-empty, and otherwise the rule's itemName.
                        ItemRuleEntry rule = GiftItemRuleManager.getRule(item.itemId);
                        String name;

                        if (rule == null) {
                            name = String.valueOf(item.itemId);
                        } else if (item.value != null && item.value.length() > 0 &&
                                rule.nameFormat != null && rule.nameFormat.length() > 0) {
                            name = String.format(rule.nameFormat, item.value);
                        } else {
                            name = rule.itemName;
                        }
                        Logger.report("Get treasure Response", "MemeberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                                + " ,ItemName: " + name);

                    }
                }
            } else {
                String text = resultObject.resultMessage;
                // Code 999 replaces the server's message with a fixed local error text.
                if (resultCode == 999) {
                    text = getString(R.string.myTreasure_error_message_999);
                }
                Toast.makeText(MyTreasureActivity.this, text,
                        Toast.LENGTH_SHORT).show();
                new MemberVTList2Request(treasureDataListener).send();
            }
            listView.setOnItemClickListener(itemClickListener);
        }
    };

    /**
     * A transport error is shown as a timeout dialog. Its button reloads the list, and the market
     * callback then sets the top bar button's state again.
     */
    private GetAllGiftsRequest.GetAllGiftsListener getAllGiftsListener = new GetAllGiftsRequest.GetAllGiftsListener() {
        @Override
        public void onError(String message) {
            Logger.error("receive get all gifts response Error:\n" + message);
            dismissProgress();
            showCommonDialog(getString(R.string.treasureMessage_msg_timeOut), null,
                    DialogType.OPEN_BAG_TIMEOUT);
        }

        @Override
        public void onSuccess(GetGiftResult resultObject) {
            dismissProgress();
            int resultCode = resultObject.resultCode;
            if (resultCode == 1) {
                Toast.makeText(MyTreasureActivity.this, getString(R.string.getGift_alreadyGet), Toast.LENGTH_SHORT).show();
                showAllGetDialog(R.string.activityDialog_title_allGet,
                        resultObject.bagItems, resultObject.giftDetails);

                // awaitingGift is set only by single claims, so after a claim-all this logging
                // runs only if a single-claim answer is still pending.
                if (awaitingGift) {
                    awaitingGift = false;
                    // 取得名稱
                    for (BagItem item : resultObject.bagItems) {
                        Logger.report("Get treasure Response", "MemeberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ,ItemName: " + item.itemName);
                    }
                    for (GiftDetail item : resultObject.giftDetails) {
                        Logger.report("Get treasure Response", "MemeberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ,ItemID: " + item.itemId);
                        ItemRuleEntry rule = GiftItemRuleManager.getRule(item.itemId);
                        String name;

                        if (rule == null) {
                            name = String.valueOf(item.itemId);
                        } else if (item.value != null && item.value.length() > 0 &&
                                rule.nameFormat != null && rule.nameFormat.length() > 0) {
                            name = String.format(rule.nameFormat, item.value);
                        } else {
                            name = rule.itemName;
                        }
                        Logger.report("Get treasure Response", "MemeberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ,ItemName: " + name);
                    }
                }
            } else {
                String text = resultObject.resultMessage;
                if (resultCode == 999) {
                    text = getString(R.string.myTreasure_error_message_999);
                }
                Toast.makeText(MyTreasureActivity.this, text, Toast.LENGTH_SHORT).show();
                new MemberVTList2Request(treasureDataListener).send();
            }

            // Turns the top bar button back on after every claim-all answer. It was turned off
            // when the request was sent.
            setNextEnabled(true);
        }
    };


    private void refreshList() {
        // The adapter is created once, on the first refresh, over treasureList itself; later
        // refreshes only notify it of changes.
        if (adapter == null) {
            adapter = new TreasureAdapter(MyTreasureActivity.this,
                    treasureList);
            listView.setAdapter(adapter);
        }

        // Refresh the list view
        if (treasureList.size() > 0) {
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * The first argument becomes the dialog's title. The url is saved before the old dialog is
     * dismissed, and the link is offered only when the url is non-empty.
     */
    private void showInfoDialog(String title, String text, String url) {
        infoUrl = url;
        dismissInfoDialog();

        boolean infoVisible = infoUrl != null && infoUrl.length() != 0;
        treasureInfoDialog = new TreasureInfoDialog(this,
                ScreenScale.getScale(), title, text, infoVisible);
        treasureInfoDialog.setListener(infoDialogListener);
        treasureInfoDialog.show();
    }

    /**
     * Selects the button layout in showCommonDialog and what commonDialogListener does when a
     * button is pressed.
     */
    public enum DialogType {
        TREASURE_BOX, COUPON, NORMAL, OPEN_BAG_TIMEOUT, OPEN_BAG_HINT
    }

    /**
     * Replaces any open activity dialog with the expired-items list dialog.
     */
    private void showExpiredDialog(int titleResId, List<ExpiredItem> expiredItemList) {
        dismissActivityDialog();

        activityDialog = new ActivityDialog(this,
                ActivityDialog.Style.COUPON_BAG_EXTRA_EXPIRED, ScreenScale.getScale());
        activityDialog.showExpiredList(expiredItemList);
        showActivityDialog(titleResId);
    }

    /**
     * Replaces any open activity dialog with the claimed bag items and gift details.
     */
    private void showAllGetDialog(int titleResId, List<BagItem> bagItemList, List<GiftDetail> itemDetailList) {
        dismissActivityDialog();
        activityDialog = new ActivityDialog(this,
                ActivityDialog.Style.DETAIL, ScreenScale.getScale());
        activityDialog.showDetailList(getSupportFragmentManager(), bagItemList, itemDetailList);
        showActivityDialog(titleResId);
    }

    /**
     * Shared final step: set the title, attach the listener that reloads the list when the dialog
     * closes, then show the dialog.
     */
    private void showActivityDialog(int titleResId) {
        activityDialog.setTitle(titleResId);
        activityDialog.setListener(activityDialogListener);
        activityDialog.show();
    }

    private void showCommonDialog(String message, String description, DialogType type) {
        // dialogType is recorded before the guards, so it changes even when no new dialog is shown
        // because the activity is finishing or another dialog is already open.
        this.dialogType = type;
        if (isFinishing()) {
            return;
        }
        if (isDialogShowing()) {
            return;
        }

        CommonDialog dialog = null;
        // Each enum constant has a case, so dialog is set before it is used below. COUPON and
        // OPEN_BAG_HINT get two buttons, and the other three get a single confirm button.
        switch (type) {
            case COUPON:
                dialog = showCommonDialog(MyTreasureActivity.this, CommonDialog.Style.NORMAL);
                dialog.setMessage(description);
                dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                dialog.setMessageGravity(Gravity.LEFT);
                dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel,
                        R.drawable.common_btn_purple);
                dialog.setRightButtonIcon(R.drawable.common_dialog_text_howtouse,
                        R.drawable.common_btn_yell);
                break;

            case TREASURE_BOX:
            case NORMAL:
            case OPEN_BAG_TIMEOUT:
                dialog = showCommonDialog(MyTreasureActivity.this, CommonDialog.Style.SINGLE);
                dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm,
                        R.drawable.common_btn_yell);
                break;
            case OPEN_BAG_HINT:
                dialog = showCommonDialog(MyTreasureActivity.this, CommonDialog.Style.SINGLE);
                dialog.setMessage(description);
                dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel,
                        R.drawable.common_btn_purple);
                dialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm,
                        R.drawable.common_btn_yell);
                break;
        }
        // The message is rendered as HTML in the title area; description is used only by the
        // two-button styles.
        dialog.setTitleHtml(message);
        dialog.setListener(commonDialogListener);
        dialog.show();
    }

    /**
     * Draws the rows of treasureList, which it holds by reference, using recycled views with a
     * ViewHolder.
     */
    private class TreasureAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<TreasureItem> items;

        public TreasureAdapter(Context context, List<TreasureItem> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public boolean isEnabled(int position) {
            // Positions past the list end are left to the base class; type 1 rows cannot be
            // selected.
            if (items.size() <= position) {
                return super.isEnabled(position);
            } else {
                return items.get(position).itemType != 1;
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TreasureItem item = items.get(position);

            ViewHolder holder;
            // New rows are inflated, given a holder and scaled to the screen once. Recycled rows
            // reuse the holder stored in their tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.my_treasure_list_item,
                        parent, false);
                holder = new ViewHolder(
                        (TextView) convertView
                                .findViewById(R.id.myTreasureItem_tv_count),
                        (TextView) convertView
                                .findViewById(R.id.myTreasureItem_tv_time),
                        (TextView) convertView
                                .findViewById(R.id.myTreasureItem_tv_title),
                        (TextView) convertView
                                .findViewById(R.id.myTreasureItem_tv_description),
                        (ImageView) convertView
                                .findViewById(R.id.myTreasureItem_iv_icon),
                        (ImageView) convertView
                                .findViewById(R.id.myTreasureItem_iv_arrow),
                        (ImageView) convertView
                                .findViewById(R.id.myTreasureItem_iv_count));
                convertView.setTag(holder);
                ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The icon URL is stored as the view's tag and also passed to the loader, which loads
            // the image at the fixed treasure icon size and corner radius.
            holder.iconImage.setTag(item.iconUrl);

            ImageLoader.loadImage(item.iconUrl, holder.iconImage,
                    TreasureDimens.treasureIconWidth, TreasureDimens.treasureIconHeight,
                    TreasureDimens.treasureIconRadius, 0, item.iconUrl);

            holder.titleText.setText(item.itemName);
            // Descriptions are rendered as HTML, so rule or format text can carry markup.
            holder.descriptionText.setText(Html.fromHtml(item.description));

            // The count badge and count text are hidden for every row.
            holder.countImage.setVisibility(View.INVISIBLE);
            holder.countText.setVisibility(View.INVISIBLE);

            switch (item.itemType) {
                // Type 2 shows "can open" or a level-limit message with openLevel, and the same
                // level test as the click handler decides which.
                case 2:
                    if (item.openLevel <= ModelHelper.getInt(GlobalModel.MemberFields.LEVEL)) {
                        holder.timeText.setText(R.string.myTreasure_canOpen);
                    } else {
                        holder.timeText.setText(getString(R.string.myTreasure_levelLimit,
                                item.openLevel));
                    }
                    holder.arrowImage.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    // 0 means the item never expires
                    if (item.duration == 0) {
                        holder.timeText.setText(R.string.myTreasure_forever);
                    } else {
                        holder.timeText.setText(item.timeText);
                    }
                    holder.arrowImage.setVisibility(View.VISIBLE);
                    break;
                // Market rows show their formatted expiry date and no arrow.
                case 4:
                    holder.timeText.setText(item.timeText);
                    holder.arrowImage.setVisibility(View.INVISIBLE);
                    break;
            }
            return convertView;
        }

        /**
         * Holds the row's child views so that recycled rows skip the findViewById lookups.
         */
        private class ViewHolder {
            private TextView countText;
            private TextView timeText;
            private TextView titleText;
            private TextView descriptionText;
            private ImageView iconImage;
            private ImageView arrowImage;
            private ImageView countImage;

            /**
             * The third parameter, textView, is stored as titleText.
             */
            public ViewHolder(TextView countText, TextView timeText,
                              TextView textView, TextView descriptionText,
                              ImageView iconImage, ImageView arrowImage,
                              ImageView countImage) {
                this.countText = countText;
                this.timeText = timeText;
                this.titleText = textView;
                this.descriptionText = descriptionText;
                this.iconImage = iconImage;
                this.arrowImage = arrowImage;
                this.countImage = countImage;
            }
        }
    }
}
