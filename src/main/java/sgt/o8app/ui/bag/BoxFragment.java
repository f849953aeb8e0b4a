/*
 * Shows the member's bag of treasure boxes, top-up cards and gift-market items in a paged list,
 * and lets the member claim or inspect each one. On resume it loads the item rules if they are not
 * cached, then the member's item list, then page 1 of the gift market. Each callback hands off to
 * the next request, and the progress indicator is closed only at the end of that chain or on an
 * error. All three steps write into one shared items list that the adapter reads. Clicks start
 * claim requests whose callbacks refresh the list, and a broadcast receiver starts an expired-item
 * check at most once per calendar day.
 */
package sgt.o8app.ui.bag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseFragment;
import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import data.ExpiredItemResponse.ExpiredItem;
import data.GetGiftResponse.GetGiftResult;
import data.GiftMarketApi.GiftMarketItem;
import data.GiftMarketApi.GiftMarketListResult;
import data.ItemRule.ItemRuleEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import protocol.MemberVTList2Data.MemberVTList2Result;
import protocol.MemberVTList2Data.TreasureItem;

import java.util.ArrayList;
import protocol.MemberVTList2Data.MemberVTList2Result;
import protocol.MemberVTList2Data.TreasureItem;

import java.util.Date;
import protocol.MemberVTList2Data.MemberVTList2Result;
import protocol.MemberVTList2Data.TreasureItem;

import java.util.Iterator;
import protocol.MemberVTList2Data.MemberVTList2Result;
import protocol.MemberVTList2Data.TreasureItem;

import java.util.List;
import protocol.MemberVTList2Data.MemberVTList2Result;
import protocol.MemberVTList2Data.TreasureItem;

import java.util.Locale;

import me.maxwin.view.XListView;

import sgt.o8app.dialog.NewCommonDialog;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.GameIconMapping;
import sgt.o8app.main.GiftItemRuleManager;
import sgt.o8app.main.ImageLoader;
import sgt.o8app.ui.MainActivityBase;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.bank.NewBankFragment;
import sgt.o8app.ui.common.ActivityDialog;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.ViewScaler;
import sgt.o8app.ui.common.TreasureInfoDialog;
import sgt.o8app.ui.common.WebViewActivity;
import sgt.o8app.ui.game.GameActivity;
import sgt.o8app.ui.game.GameWebViewActivity;
import sgt.o8app.ui.game.H5GameWebViewActivity;
import sgt.utils.website.model.BagItem;
import sgt.utils.website.model.Gift;
import sgt.utils.website.model.GiftDetail;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ImageUrls;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.ExpiredItemRequest;
import sgt.utils.website.request.GetAllGiftsRequest;
import sgt.utils.website.request.GetGiftMarketListRequest;
import sgt.utils.website.request.GetGiftsRequest;
import sgt.utils.website.request.ItemListRequest;
import sgt.utils.website.request.MemberVTList2Request;

/**
 * Fragment behind the treasure list; items, page and loadedCount are shared by every request
 * callback and are changed only on those callback paths.
 */
public class BoxFragment extends BaseFragment{

    /**
     * Adapter that reads the fragment's items list directly rather than a copy, so every change to
     * items appears after notifyDataSetChanged.
     */
    private class TreasureAdapter extends BaseAdapter {
        /**
         * Caches the row's child views so a recycled row skips the findViewById lookups.
         */
        private class ViewHolder {
            private TextView countView;
            private TextView timeView;
            private TextView titleView;
            private TextView descriptionView;
            private ImageView iconView;
            private ImageView arrowView;

            private ImageView countIconView;

            public ViewHolder(TextView count, TextView time, TextView title, TextView description, ImageView icon, ImageView arrow, ImageView countIcon) {
                countView = count;
                timeView = time;
                titleView = title;
                descriptionView = description;
                iconView = icon;
                arrowView = arrow;
                countIconView = countIcon;
            }
        }

        private LayoutInflater inflater;
        private List<TreasureItem> data;

        /**
         * The list is kept by reference, which is why refreshList can create this adapter once and
         * afterwards only notify it.
         */
        public TreasureAdapter(Context context, List<TreasureItem> dataList) {
            inflater = LayoutInflater.from(context);
            data = dataList;
        }

        /**
         * Positions at or past the end of the data fall back to the base rule, which covers extra
         * rows the list view may add beyond the data.
         */
        @Override
        public boolean isEnabled(int position) {
            if (data.size() <= position) {
                return super.isEnabled(position);
            }
            // items of type 1 cannot be clicked
            return data.get(position).itemType != 1;
        }

        /**
         * Binds one row: it inflates and scales a new row or reuses the holder of a recycled one,
         * then fills icon, title and description, and picks the time text and arrow by item type.
         */
        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            ViewHolder holder;
            TreasureItem treasureItem = data.get(position);

            if (v == null) {
                v = inflater.inflate(R.layout.my_treasure_list_item, parent, false);

                holder = new ViewHolder(
                        (TextView) v.findViewById(R.id.myTreasureItem_tv_count),
                        (TextView) v.findViewById(R.id.myTreasureItem_tv_time),
                        (TextView) v.findViewById(R.id.myTreasureItem_tv_title),
                        (TextView) v.findViewById(R.id.myTreasureItem_tv_description),
                        (ImageView) v.findViewById(R.id.myTreasureItem_iv_icon),
                        (ImageView) v.findViewById(R.id.myTreasureItem_iv_arrow),
                        (ImageView) v.findViewById(R.id.myTreasureItem_iv_count));
                // The holder is stored on the row so a recycled row can get it back in the else
                // branch below.
                v.setTag(holder);
                // Scaling runs only on a freshly inflated row; a recycled row was already scaled,
                // and scaling it again would apply the factor twice.
                ViewScaler.scaleViewHierarchy(v, ScreenScale.getScale());
            }else{
                holder = (ViewHolder) v.getTag();
            }

            // The icon view is tagged with its URL, and the same URL is passed to the loader as
            // its last argument.
            holder.iconView.setTag(treasureItem.iconUrl);

            ImageLoader.loadImage(treasureItem.iconUrl,
                    holder.iconView,
                    AppConstants.TreasureDimens.treasureIconWidth,
                    AppConstants.TreasureDimens.treasureIconHeight,
                    AppConstants.TreasureDimens.treasureIconRadius,
                    0,
                    treasureItem.iconUrl);
            holder.titleView.setText(treasureItem.itemName);

            //html string
            holder.descriptionView.setText(Html.fromHtml(treasureItem.description));
            // Count widgets are hidden for every row, whatever the item type.
            holder.countIconView.setVisibility(View.INVISIBLE);
            holder.countView.setVisibility(View.INVISIBLE);

            // Type 2 is a level-gated box, type 3 a top-up item and type 4 a gift-market entry;
            // type 1 never reaches the list because the load callback skips it.
            switch(treasureItem.itemType){
                case 2:
                    // The box can be opened once the member's level reaches openLevel; for example
                    // openLevel 10 and member level 12 shows the can-open text, while member level
                    // 8 shows the level-limit text with 10 filled in.
                    if (treasureItem.openLevel <= ModelHelper.getInt(GlobalModel.MemberFields.LEVEL)) {
                        holder.timeView.setText(R.string.myTreasure_canOpen);
                    }else {
                        holder.timeView.setText(getString(R.string.myTreasure_levelLimit, treasureItem.openLevel));
                    }
                    holder.arrowView.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    // A duration of 0 marks an item that never expires, so the forever text
                    // replaces the server time text.
                    if (treasureItem.duration == 0) {
                        holder.timeView.setText(R.string.myTreasure_forever);
                    }else {
                        holder.timeView.setText(treasureItem.timeText);
                    }
                    holder.arrowView.setVisibility(View.VISIBLE);
                    break;
                // Market rows show the expiry date that the market callback formatted into
                // timeText.
                case 4:
                    holder.timeView.setText(treasureItem.timeText);
                    break;

            }

            return v;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, since items have no stable id here.
            return position;
        }
    }

    /**
     * Receives whether the last gift-market page returned any entries, so the owner can react to
     * more content being available.
     */
    public interface HasMoreListener {
        void onHasMoreChanged(boolean hasMore);
    }

    /**
     * Set through setListener; null means no one is told when the market paging state changes.
     */
    private HasMoreListener listener = null;

    private View rootView = null;
    private XListView listView = null;
    private TextView emptyView = null;
    private RelativeLayout gameTypeLayout = null;
    private RelativeLayout deadlineLayout = null;
    private CommonDialog commonDialog = null;
    /**
     * The list shown on screen; it is cleared and refilled by the member-list callback and
     * appended to by each gift-market page.
     */
    private List<TreasureItem> items = new ArrayList<>();
    /**
     * Created lazily by refreshList the first time data arrives.
     */
    private TreasureAdapter adapter = null;
    private TreasureInfoDialog webDialog = null;
    private String webUrl = null;
    private ActivityDialog activityDialog = null;

    /**
     * Picks the button layout in showDialog and what commonDialogListener does when a button is
     * pressed.
     */
    public enum DialogType{
        TREASURE_BOX,
        COUPON,
        NORMAL,
        OPEN_BAG_TIMEOUT,
        OPEN_BAG_HINT,
        BANK_MESSAGE,
    }

    /**
     * Holds the type of the most recent showDialog call, which the shared button listener reads to
     * decide its action.
     */
    private DialogType dialogType = DialogType.NORMAL;
    private Handler handler;
    /**
     * Set only when a single item claim is sent; the claim callbacks clear it and use it to decide
     * whether to log the details of what was received.
     */
    private boolean awaitingGift = false;
    private Boolean loading = false;
    /**
     * Next gift-market page to ask for: reset to 1 whenever the member list reloads, and advanced
     * after each successful page.
     */
    private int page = 1;
    /**
     * Number of market entries received since the last reset, compared with the server total to
     * decide whether more can be loaded.
     */
    private int loadedCount = 0;

    /**
     * Decides what a tap on a row does, based on the item type, the member's level and VIP level,
     * and whether a game screen is open.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Ignores taps that come too quickly after the previous one, so one gesture cannot
            // start two claims.
            if (ClickGuard.isFastClick()) {
                return;
            }

            // while game 1295 runs in the web view only a hint is shown
            if(GameWebViewActivity.getInstance() != null && GameWebViewActivity.getInstance().getGameIdForClose() == 1295){
                showHintDialog();
                return;
            }

            // The list view counts header rows in position, so they are subtracted to index into
            // items; with one header the first item is at position 1.
            TreasureItem treasureItem = items.get(position - listView.getHeaderViewsCount());

            switch (treasureItem.itemType) {
                case 2:
                    // While any game screen is open, the box is not claimed; a message is shown
                    // instead.
                    if (treasureItem.openLevel <= ModelHelper.getInt(GlobalModel.MemberFields.LEVEL)) {
                        //allow user to open
                        if (GameActivity.getGameActivity() != null || GameWebViewActivity.getInstance() != null || H5GameWebViewActivity.getInstance() != null) {
                            showDialog(getString(R.string.treasureMessage_msg), null, DialogType.TREASURE_BOX);
                        } else {
                            // Clicks are turned off until getGiftCallback turns them back on, in
                            // both its error and success paths, so a second claim cannot start
                            // while one is pending.
                            listView.setOnItemClickListener(null);
                            ((NewMainActivity) requireActivity()).showProgress(getString(R.string.progress_message_processing));

                            List<Gift> gifts = new ArrayList<>();
                            Gift gift = new Gift();
                            gift.actId = treasureItem.actId;
                            gift.subType = treasureItem.subType;
                            gifts.add(gift);
                            Logger.debug("Get treasure", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ," + "ItemName: " + treasureItem.itemName + " ," + "ItemActID: " + treasureItem.actId);
                            // Set before sending so the success callback knows this reply belongs
                            // to a single claim and logs its contents.
                            awaitingGift = true;
                            // Claims exactly one gift, identified by the item's actId and subType;
                            // the outcome arrives in getGiftCallback.
                            GetGiftsRequest getGiftsRequest = new GetGiftsRequest(getGiftCallback);
                            getGiftsRequest.setParameter(gifts);
                            getGiftsRequest.send();
                        }
                    } else {
                        //popup info dialog
                        ItemRuleEntry rule = GiftItemRuleManager.getRule(treasureItem.itemId);
                        // For a box above the member's level, the rule supplies the background
                        // image, text and optional link shown in the info dialog.
                        showWebDialog(rule.imageUrl, rule.info, rule.linkUrl);
                    }
                    break;
                case 3:
                    // With a game running, the member is first asked to confirm; the BANK_MESSAGE
                    // right button stops auto play and then opens the bank.
                    if (GameActivity.getGameActivity() != null) {
                        showDialog(getString(R.string.bank_stop_auto_title), null, DialogType.BANK_MESSAGE);
                    } else {
                        // SINGLE_TOP with REORDER_TO_FRONT brings the existing main screen forward
                        // on the bank top-up tab instead of stacking a new copy.
                        Intent intent = new Intent(getContext(), NewMainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                        intent.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
                        startActivity(intent);
                    }
                    break;
                case 4:
                    // Market items need both the normal level and the VIP level; for example
                    // openLevel 5 and requiredLevel 2 are met by level 6 with VIP 2, but not by
                    // level 6 with VIP 1.
                    if (treasureItem.openLevel <= ModelHelper.getInt(GlobalModel.MemberFields.LEVEL) && treasureItem.requiredLevel <= ModelHelper.getInt(GlobalModel.MemberFields.VIP_LEVEL)) {
                        //allow user to open
                        if (GameActivity.getGameActivity() != null || GameWebViewActivity.getInstance() != null || H5GameWebViewActivity.getInstance() != null) {
                            showDialog(getString(R.string.giftRecord_text_hin6), null, DialogType.TREASURE_BOX);
                        } else {
                            listView.setOnItemClickListener(null);
                            ((NewMainActivity) requireActivity()).showProgress(getString(R.string.progress_message_processing));

                            List<Gift> gifts = new ArrayList<>();
                            Gift gift = new Gift();
                            gift.actId = treasureItem.actId;
                            gift.subType = treasureItem.subType;
                            gifts.add(gift);
                            Logger.debug("Get treasure", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ," + "ItemName: " + treasureItem.itemName + " ," + "ItemActID: " + treasureItem.actId);
                            awaitingGift = true;
                            GetGiftsRequest getGiftsRequest = new GetGiftsRequest(getGiftCallback);
                            getGiftsRequest.setParameter(gifts);
                            getGiftsRequest.send();
                        }
                    } else {
                        // When either level is too low, only a message is shown and nothing is
                        // claimed.
                        showDialog(getString(R.string.treasureMessage_msg_bag), null, DialogType.TREASURE_BOX);
                    }
            }
        }
    };

    /**
     * The field is cleared only when the dialog was showing; a dialog that was created but not
     * shown keeps its reference.
     */
    private void dismissActivityDialog(){
        if(activityDialog != null && activityDialog.isShowing()){
            activityDialog.dismiss();
            activityDialog = null;
        }
    }

    /**
     * Same rule as the activity dialog: the reference is dropped only after a showing dialog is
     * dismissed.
     */
    private void dismissWebDialog(){
        if(webDialog != null && webDialog.isShowing()){
            webDialog.dismiss();
            webDialog = null;
        }
    }

    /**
     * Handles pull-to-load-more by fetching the page held in page; refresh is left empty because
     * pull refresh is turned off in initViews.
     */
    private XListView.IXListViewListener listViewListener = new XListView.IXListViewListener() {
        @Override
        public void onLoadMore() {
            ((NewMainActivity) requireActivity()).showProgress(getString(R.string.progress_message_loading));
            GetGiftMarketListRequest request = new GetGiftMarketListRequest(giftMarketCallback);
            // Pages hold up to 100 entries; the reply goes to giftMarketCallback, which appends
            // the entries and advances page.
            request.setParameter(page, 100);
            request.send();
        }

        @Override
        public void onRefresh() {

        }
    };

    /**
     * Looks up the views from rootView, so it must run after the root layout has been inflated in
     * onCreateView.
     */
    private void initViews(){
        listView = (XListView)rootView.findViewById(R.id.myTreasure_lv_myList);
        emptyView = (TextView)rootView.findViewById(R.id.myTreasure_tv_noRecord);
        gameTypeLayout = (RelativeLayout)rootView.findViewById(R.id.myTreasure_btn_gameType);
        deadlineLayout = (RelativeLayout)rootView.findViewById(R.id.myTreasure_btn_deadline);

        gameTypeLayout.setVisibility(View.GONE);
        deadlineLayout.setVisibility(View.GONE);

        listView.setOnItemClickListener(itemClickListener);
        // Loading more starts off; giftMarketCallback turns it on only when fewer entries have
        // arrived than the server total.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        listView.setXListViewListener(listViewListener);

    }

    /**
     * The link button opens webUrl, which showWebDialog stored before building this dialog, in an
     * in-app web page.
     */
    private TreasureInfoDialog.TreasureInfoListener webDialogListener = new TreasureInfoDialog.TreasureInfoListener() {
        @Override
        public void onLinkClick() {
            dismissWebDialog();

            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("title", getString(R.string.myTreasure_treasureInfo));
            intent.putExtra("url", webUrl);
            startActivity(intent);
        }

        @Override
        public void onClose() {
            dismissWebDialog();
        }
    };

    /**
     * Unlike the other dismiss helpers, this always clears the field, and isDialogShowing depends
     * on that to report no dialog.
     */
    public void dismissCommonDialog() {
        if (commonDialog != null) {
            commonDialog.dismiss();
            commonDialog = null;
        }
    }

    /**
     * Any current common dialog is closed first, so only one exists and commonDialog always points
     * at it.
     */
    protected CommonDialog createCommonDialog(Context context, CommonDialog.Style style) {
        dismissCommonDialog();

        commonDialog = new CommonDialog(context, style, ScreenScale.getScale());
        return commonDialog;
    }

    /**
     * One listener serves every common dialog; it branches on dialogType, which showDialog set.
     */
    private CommonDialog.ButtonListener commonDialogListener = new CommonDialog.ButtonListener() {

        @Override
        public void onSingleClick() {
            dismissCommonDialog();
            // After a timed-out open-all request, confirming reloads the member's item list so the
            // screen matches the server.
            if(dialogType == DialogType.OPEN_BAG_TIMEOUT){
                new MemberVTList2Request(treasureDataCallback).send();
            }
        }

        @Override
        public void onLeftClick() {
            dismissCommonDialog();
        }

        // The confirm button on two-button dialogs; the dialog is closed after the action for
        // every type.
        @Override
        public void onRightClick() {
            if (dialogType == DialogType.COUPON) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://static.game.example/mobile/Explanation/NoviceEgg.html"));
                startActivity(intent);
            }else if(dialogType == DialogType.OPEN_BAG_HINT){
                ((NewMainActivity) requireActivity()).showProgress(getString(R.string.progress_message_processing));
                GetAllGiftsRequest getAllGiftsRequest = new GetAllGiftsRequest(getAllGiftsCallback);
                getAllGiftsRequest.send();
            }else if(dialogType == DialogType.BANK_MESSAGE){
                GameActivity gameActivity = GameActivity.getGameActivity();

                // Auto play is stopped only for a running game of the regular type before the bank
                // opens.
                if (gameActivity != null && GameIconMapping.isRegularType(gameActivity.getGameId())) {
                    gameActivity.stopAutoPlay();
                }

                // open bank page
                Intent intent = new Intent(getContext(), NewMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                intent.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
                startActivity(intent);
            }


            // Runs after every branch, including types with no right-button action.
            dismissCommonDialog();
        }
    };

    /**
     * Listener for the gift-detail and expired-item dialogs; closing either reloads the list,
     * because a claim can change the member's items.
     */
    private ActivityDialog.ActivityListener activityDialogListener = new ActivityDialog.ActivityListener() {
        @Override
        public void onCheckClicked() {

        }

        @Override
        public void onTabSelected(int index) {
            // Assumes the parent fragment is a BagFragment and forwards the chosen tab to it.
            BagFragment bagActivity = (BagFragment)getParentFragment();
            bagActivity.selectTab(index);
        }

        @Override
        public void onPicClicked() {

        }

        // The list reload started here ends with giftMarketCallback, which closes the progress
        // shown just before it.
        @Override
        public void onCloseClicked() {
            activityDialog.dismiss();
            activityDialog = null;

            ((NewMainActivity) requireActivity()).showProgress(getString(R.string.progress_message_loading));
            new MemberVTList2Request(treasureDataCallback).send();
        }
    };

    /**
     * Callers must create activityDialog first; this only sets the title, listener and shows it.
     */
    private void showActivityDialog(int title){
        activityDialog.setTitle(title);
        activityDialog.setListener(activityDialogListener);
        activityDialog.show();
    }

    /**
     * Reply to the expired-item check started by the broadcast receiver; errors are only logged,
     * so the check time stays unchanged and the next broadcast tries again.
     */
    private ExpiredItemRequest.ExpiredItemListener expiredItemCallback = new ExpiredItemRequest.ExpiredItemListener(){
        @Override
        public void onError(String error) {
            Logger.error("receive get expired item response Error:\n" + error);
            Logger.debug("receive get expired Error:\n",  "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + "Error:" + error);
        }

        @Override
        public void onSuccess(int resultCode, String resultMessage, List<ExpiredItem> expiredItems) {
            // The dialog appears only for a successful reply that lists at least one expired item.
            if(resultCode == 1 && expiredItems != null && expiredItems.size() > 0){
                showExpiredItemDialog(R.string.activityDialog_title_itemExpired, expiredItems);
                Logger.debug("receive get expired onResponse:\n", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + "resultCode:" + resultCode + "resultMessage:" + resultMessage + "ExpirationInfo:" + expiredItems.toString());
            }

            // The server timestamp is saved as the last check time whatever the result code was,
            // which stops further checks until the calendar day changes.
            String ts = ModelHelper.getString(GlobalModel.Website.TIME_STAMP);
            if(ts != null && ts.length() > 0){
                long server_time = Long.parseLong(ts);
                ModelHelper.setLong(GlobalModel.MemberFields.EXPIRED_CHECK_TIME, server_time);
            }

            Logger.debug("receive get expired onResponse:\n", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + "resultCode:" + resultCode + "resultMessage:" + resultMessage);
        }
    };

    /**
     * Reply to the item-rule request made on resume when no rules are cached; the rules must be
     * loaded before the member list, because that list is matched against them.
     */
    private ItemListRequest.ItemRuleListener itemListCallback = new ItemListRequest.ItemRuleListener(){
        @Override
        public void onError(String error) {
            Logger.error("receive get ItemList rule response Error:\n" + error);
            Logger.debug("receive get ItemList rule Error:\n",  "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + "Error:" + error);

            ((NewMainActivity) requireActivity()).dismissProgress();
            // On failure the empty view is shown in place of the list.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onSuccess(List<ItemRuleEntry> ruleData) {
            // The rules are cached first, so the member-list reply sent next can look every item
            // up.
            GiftItemRuleManager.init(ruleData);
            MemberVTList2Request request = new MemberVTList2Request(treasureDataCallback);
            request.send();

            loading = false;
            Logger.debug("receive get ItemList rule onResponse:\n", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)  + "ItemData:" + ruleData.toString());
        }
    };

    /**
     * Reply to the member item list; it rebuilds items from the rules and then always asks for
     * market page 1, which appends type 4 entries.
     */
    private MemberVTList2Request.MemberVTList2Listener treasureDataCallback = new MemberVTList2Request.MemberVTList2Listener() {
        @Override
        public void onError(String error) {
            Logger.error("receive get treasure data response Error:\n" + error);
            Logger.debug("receive get treasure data error", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + "Error:" + error);

            ((NewMainActivity) requireActivity()).dismissProgress();
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onSuccess(MemberVTList2Result result) {
            Logger.debug("receive get treasure data", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
            // On success the list is rebuilt from scratch; on failure the current items are kept
            // except the market entries, which page 1 adds back.
            if (result.resultCode == 1) {
                // Clears the shared list, so market entries from earlier pages are dropped along
                // with the old member items.
                items.clear();

                ItemRuleEntry rule;

                for (Iterator<TreasureItem> iterator = result.items.iterator(); iterator.hasNext(); ) {
                    TreasureItem item = iterator.next();
                    // Type 1 items are skipped and never reach the list, which is why the adapter
                    // only handles types 2 to 4.
                    if (item.itemType == 1) {
                        continue;
                    }

                    // An item whose id has no rule is logged and left out of the list.
                    rule = GiftItemRuleManager.getRule(item.itemId);

                    if (rule != null) {
                        item.itemName = rule.itemName;
                        item.description = rule.description;
                        item.subType = rule.subType;

                        // 現在只有類型 2 的需要個別處理
                        if (item.itemType == 2) {
                            // The format has one placeholder that gets openLevel as text; for
                            // example a format like "Lv.%s box" with openLevel 20 gives "Lv.20
                            // box".
                            String nameFormat = rule.nameFormat;
                            if (nameFormat != null && nameFormat.length() > 0) {
                                item.itemName = String.format(rule.nameFormat, String.valueOf(item.openLevel));
                            }

                            String descriptionFormat = rule.descriptionFormat;
                            if (descriptionFormat != null && descriptionFormat.length() > 0) {
                                item.description = String.format(rule.descriptionFormat, String.valueOf(item.openLevel));
                            }

                            // The icon file name ends in _1 for a box the member can open and _0
                            // for a locked one; item 50 at openLevel 10 and member level 12 gives
                            // baseUrl + "50_1.png".
                            if(item.openLevel <= ModelHelper.getInt(GlobalModel.MemberFields.LEVEL)){
                                item.iconUrl = ImageUrls.baseUrl + item.itemId + "_1.png";
                            }else {
                                item.iconUrl = ImageUrls.baseUrl + item.itemId + "_0.png";
                            }
                        }

                        Logger.debug("receive get treasure data success", String.format("MemberID: %s, ItemType: %s, ItemID: %s, ItemName: %s, ActID: %s, OpenLevel: %s",
                                ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID), item.itemType, item.itemId, item.itemName, item.actId, item.openLevel));

                        // Only items with a rule are added, with the rule's name, description and
                        // subType copied in.
                        items.add(item);
                    }else {
                        Logger.debug("receive get treasure data error", String.format("MemberID: %s, ItemID not found (%s [ItemName: %s- ItemType: %s])",
                                ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID), item.itemId, item.itemName, item.itemType));
                        // Removes the unmatched entry from the reply's own list; items never held
                        // it.
                        iterator.remove();
                    }
                }
            } else {
                Logger.debug("receive get treasure data response Error :", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + result.resultCode + " ResultCode: " + result.resultCode +  " ResultMessage: " + result.resultMessage);
                // Market entries are removed so the page-1 request below does not add them twice.
                for (Iterator<TreasureItem> iterator = items.iterator(); iterator.hasNext(); ) {
                    if (iterator.next().itemType == 4) {
                        iterator.remove();
                    }
                }
            }
            // Paging restarts together with the list rebuild, so page 1 is fetched next and
            // loadedCount counts from zero.
            page = 1;
            loadedCount = 0;
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }

            // Page 1 of the market is always fetched after the member list; this request's
            // callback closes the progress indicator.
            GetGiftMarketListRequest request = new GetGiftMarketListRequest(giftMarketCallback);
            request.setParameter(page, 100);
            request.send();
        }
    };

    /**
     * Appends one page of market entries as type 4 items, updates the paging state and redraws the
     * list.
     */
    private GetGiftMarketListRequest.Listener giftMarketCallback = new GetGiftMarketListRequest.Listener() {
        @Override
        public void onError(String error) {
            Logger.error("receive get gift market list response Error:\n" + error);
            Logger.debug("receive get gift market list Error:\n",  "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + "Error:" + error);

            ((NewMainActivity) requireActivity()).dismissProgress();
            // On failure the list still redraws from whatever items already holds, so the member
            // items loaded before are shown.
            refreshList();
        }

        @Override
        public void onSuccess(GiftMarketListResult result) {
            // Paging state changes only on code 1; any other code just closes the progress and
            // redraws.
            if (result.code == 1) {
                if (listener != null) {
                    // An empty page reports false, so the owner learns that no more market entries
                    // arrived.
                    listener.onHasMoreChanged(!result.items.isEmpty());
                }

                // Each market entry becomes a TreasureItem with type 4, so the adapter and click
                // handler treat it as a market item.
                for(GiftMarketItem item : result.items){
                    TreasureItem treasureItem = new TreasureItem();

                    Gift gift = item.gift;

                    treasureItem.actId = gift.actId;
                    treasureItem.status = 1;
                    treasureItem.description = "";
                    treasureItem.iconUrl = item.imageUrl;
                    treasureItem.openLevel = item.openLevel;
                    treasureItem.requiredLevel = item.requiredLevel;
                    treasureItem.itemName = item.name;
                    // Type 4 is what gives these rows the VIP level check and the expiry text in
                    // the adapter.
                    treasureItem.itemType = 4;
                    treasureItem.subType = gift.subType;

                    // The server time is turned into a date-only string for the row; if parsing
                    // fails the stack trace is printed and the item is still added without that
                    // text.
                    try {
                        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault());
                        Date date1 = formatter1.parse(item.expireTime);

                        SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
                        String date2 = formatter2.format(date1);

                        treasureItem.timeText = date2;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Appended after whatever is already in items, so market rows follow the
                    // member's own items.
                    items.add(treasureItem);

                    Logger.debug("receive get gift market list onResponse:\n", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + "ResponseData:" + items.toString());
                }

                // Counts entries across pages; with a total of 250, pages of 100, 100 and 50 bring
                // loadedCount to 100, 200 and 250.
                loadedCount += result.items.size();
                // Loading more is turned off once the count equals the total exactly, as on the
                // third page in that example.
                if (result.total == loadedCount) {
                    listView.setPullLoadEnable(false);
                } else {
                    listView.setPullLoadEnable(true);
                }

                // Moves to the next page only after a good reply, so a failed or non-1 reply asks
                // for the same page again on the next load.
                page++;
            }

            ((NewMainActivity) requireActivity()).dismissProgress();
            refreshList();
        }
    };

    /**
     * Reply to a single claim from a row tap; both paths turn row clicks back on, because the tap
     * handler turned them off.
     */
    private GetGiftsRequest.GetGiftsListener getGiftCallback = new GetGiftsRequest.GetGiftsListener() {

        @Override
        public void onError(String error) {
            // Click handling is restored on error too, or the list would stay unclickable.
            listView.setOnItemClickListener(itemClickListener);
            Logger.error("receive get gifts response Error:\n" + error);
            Logger.debug("receive get gifts Error:\n",  "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + "Error:" + error);
            ((NewMainActivity) requireActivity()).dismissProgress();
            Toast.makeText(getContext(), getString(R.string.myTreasure_error_message), Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onSuccess(GetGiftResult result) {
            ((NewMainActivity) requireActivity()).dismissProgress();

            // Result code 1 means the gift was granted; the detail dialog lists what arrived, and
            // closing it reloads the list.
            if (result.resultCode == 1) {
                //successfully get the item
                Toast.makeText(getContext(), getString(R.string.getGift_alreadyGet), Toast.LENGTH_SHORT).show();
                showGiftDetailDialog(R.string.activityDialog_title_allGet, result.bagItems, result.giftDetails);

                // Only replies to a claim started here run the logging below, and the flag is
                // cleared so a later reply does not log again.
                if (awaitingGift) {
                    awaitingGift = false;

                    String itemValue;
                    String itemName;
                    ItemRuleEntry rule;

                    for(BagItem item : result.bagItems) {
                        Logger.debug("Get treasure Response", "MemeberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ," + "ItemName: " + item.itemName);
                    }

                    for(GiftDetail detail : result.giftDetails) {
                        Logger.debug("Get treasure Response", "MemeberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ," + "ItemID: " + detail.itemId);
                        rule = GiftItemRuleManager.getRule(detail.itemId);
                        itemValue = detail.value;
                        // When the detail has a value and the rule has a name format, the value
                        // fills the format; otherwise the rule's plain name is used.
                        if(itemValue != null && itemValue.length() > 0 && rule.nameFormat != null && rule.nameFormat.length() > 0){
                            itemName = String.format(rule.nameFormat, detail.value);
                        }else {
                            itemName = rule.itemName;
                        }
                        Logger.debug("Get treasure Response", "MemeberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ," + "ItemName: " + itemName);
                    }
                }
            } else {
                //failed to claim the item
                String message = result.resultMessage;
                int code = result.resultCode;
                // Code 999 gets a local message in place of the server text.
                if (code == 999) {
                    message = getString(R.string.myTreasure_error_message_999);
                }
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                // After a failed claim the list is reloaded so it shows the item's state on the
                // server.
                MemberVTList2Request memberVTList2 = new MemberVTList2Request(treasureDataCallback);
                memberVTList2.send();
            }

            // Runs for both result codes, ending the click pause started by the tap handler.
            listView.setOnItemClickListener(itemClickListener);
        }
    };

    /**
     * Reply to the open-all request from the OPEN_BAG_HINT dialog; it shows results like the
     * single claim but does not touch the click listener, since this path never turns it off.
     */
    private GetAllGiftsRequest.GetAllGiftsListener getAllGiftsCallback = new GetAllGiftsRequest.GetAllGiftsListener() {
        @Override
        public void onError(String error) {
            Logger.error("receive get all gifts response Error:\n" + error);
            ((NewMainActivity) requireActivity()).dismissProgress();

            // A failed open-all shows the timeout dialog, whose confirm button reloads the member
            // list.
            showDialog(getString(R.string.treasureMessage_msg_timeOut), null, DialogType.OPEN_BAG_TIMEOUT);
        }

        @Override
        public void onSuccess(GetGiftResult result) {
            ((NewMainActivity) requireActivity()).dismissProgress();

            if (result.resultCode == 1) {
                //successfully get the item
                Toast.makeText(getContext(), getString(R.string.getGift_alreadyGet), Toast.LENGTH_SHORT).show();
                showGiftDetailDialog(R.string.activityDialog_title_allGet, result.bagItems, result.giftDetails);

                // Only the single-claim path sets awaitingGift, so this logging runs only if that
                // flag is still set when this reply arrives.
                if (awaitingGift) {
                    awaitingGift = false;

                    String itemValue;
                    String itemName;
                    ItemRuleEntry rule;

                    for(BagItem item : result.bagItems) {
                        Logger.debug("Get treasure Response", "MemeberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ," + "ItemName: " + item.itemName);
                        if(item.itemName.contains("卡")){

                        }
                    }

                    for(GiftDetail detail : result.giftDetails) {
                        Logger.debug("Get treasure Response", "MemeberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ," + "ItemID: " + detail.itemId);
                        rule = GiftItemRuleManager.getRule(detail.itemId);
                        itemValue = detail.value;
                        if(itemValue != null && itemValue.length() > 0 && rule.nameFormat != null && rule.nameFormat.length() > 0){
                            itemName = String.format(rule.nameFormat, detail.value);
                        }else {
                            itemName = rule.itemName;
                        }
                        Logger.debug("Get treasure Response", "MemeberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ," + "ItemName: " + itemName);
                    }
                }
            } else {
                //failed to claim the item
                String message = result.resultMessage;
                int code = result.resultCode;
                if (code == 999) {
                    message = getString(R.string.myTreasure_error_message_999);
                }
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                // As with a single claim, a failure reloads the list from the server.
                MemberVTList2Request memberVTList2 = new MemberVTList2Request(treasureDataCallback);
                memberVTList2.send();
            }
        }
    };

    /**
     * Stores the link first because the dialog's link callback reads webUrl; the old dialog is
     * closed so only one is open.
     */
    private void showWebDialog(String bgUrl, String info, String url) {
        webUrl = url;
        dismissWebDialog();
        // The link button appears only when a non-empty URL was given.
        boolean hasButton = !(webUrl == null || webUrl.length() == 0);
        webDialog = new TreasureInfoDialog(getContext(), ScreenScale.getScale(), bgUrl, info, hasButton);
        webDialog.setListener(webDialogListener);
        webDialog.show();
    }

    /**
     * Replaces any open activity dialog with one that lists the expired items.
     */
    private void showExpiredItemDialog(int title, List<ExpiredItem> items){
        dismissActivityDialog();
        activityDialog = new ActivityDialog(getContext(), ActivityDialog.Style.COUPON_BAG_EXTRA_EXPIRED, ScreenScale.getScale());
        activityDialog.showExpiredList(items);
        showActivityDialog(title);
    }

    /**
     * Replaces any open activity dialog with the claim results, then broadcasts that a box was
     * opened.
     */
    private void showGiftDetailDialog(int title, List<BagItem> bagItems, List<GiftDetail> giftDetails){
        dismissActivityDialog();
        activityDialog = new ActivityDialog(getContext(), ActivityDialog.Style.DETAIL, ScreenScale.getScale());
        activityDialog.showDetailList(getFragmentManager(), bagItems, giftDetails);
        showActivityDialog(title);
        // Sent on every successful claim, single or open-all, so other screens can update.
        Intent intent = new Intent(AppConstants.BroadcastActions.boxItemOpenAction);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Redraws the list from items and switches between list and empty view; both request chains
     * end here.
     */
    private void refreshList() {
        // The adapter is made on first use and bound to the shared items list, so later calls only
        // need to notify it.
        if (adapter == null) {
            adapter = new TreasureAdapter(getContext(), items);
            listView.setAdapter(adapter);
        }

        // An empty list hides the list view and shows the empty message instead.
        if (items.size() > 0) {
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Guards against registering the receiver twice and lets onTearDown unregister only what was
     * registered.
     */
    private boolean receiverRegistered = false;

    /**
     * Reacts to item-update broadcasts by starting an expired-item check, but only when the game
     * state is 0 and the check has not run on the current day.
     */
    private BroadcastReceiver timeStampReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the activity is gone are logged and ignored.
            MainActivityBase activity = (NewMainActivity) getActivity();
            if (activity == null) {
                Logger.warn("ChatLobbyFragment receive broadcast when NewMainActivity has been destroyed.");
                return;
            }

            // While the game state is not 0, the check is skipped and any progress indicator is
            // closed.
            if(ModelHelper.getInt(GlobalModel.GameFields.GAME_STATE) != 0){
                activity.dismissProgress();
                return;
            }

            if (intent.getAction().equals(AppConstants.BroadcastActions.boxItemUpdateAction)) {
                // Both times are reduced to a day string, so any two times on the same calendar
                // day compare equal and the check is skipped.
                SimpleDateFormat sdformat = new SimpleDateFormat("yyyy/MM/dd");
                String ts = ModelHelper.getString(GlobalModel.Website.TIME_STAMP);
                String dateTime = "";

                if(ts != null && ts.length() > 0){
                    dateTime = sdformat.format(Long.parseLong(ts));
                }

                // The last check time comes from the expired-item callback, which stores the
                // server timestamp after each successful reply.
                String lastRefreshDate = sdformat.format(ModelHelper.getLong(GlobalModel.MemberFields.EXPIRED_CHECK_TIME));

                // check expired items at most once per day
                if(!dateTime.equals(lastRefreshDate)){
                    new ExpiredItemRequest(expiredItemCallback).send();
                }
            }
        }
    };

    /**
     * Shows a one-button message; it is skipped when the fragment has no context.
     */
    private void showHintDialog(){
        if(getContext() != null) {
            new NewCommonDialog.Builder(getString(R.string.giftRecord_text_hin6),R.drawable.common_dialog_text_comfirm).build(getContext(), null).show();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_treasure;
    }

    /**
     * Marks the treasure screen as opened and registers the update receiver once on the host
     * activity.
     */
    @Override
    protected void onSetup() {
        // Records in the shared model that the treasure screen has been opened.
        ModelHelper.setInt(GlobalModel.MemberFields.TREASURE_OPENED, 1);

        handler = new Handler();

        // The flag prevents a second registration if setup runs again before teardown.
        if (!receiverRegistered) {
            // register for notifications
            IntentFilter filter = new IntentFilter();
            filter.addAction(AppConstants.BroadcastActions.boxItemUpdateAction);
            getActivity().registerReceiver(timeStampReceiver, filter);

            receiverRegistered = true;
        }
    }

    /**
     * Unregisters only when registered and clears the flag first, so setup can register again
     * later.
     */
    @Override
    protected void onTearDown() {
        super.onTearDown();

        if (receiverRegistered) {
            receiverRegistered = false;

            getActivity().unregisterReceiver(timeStampReceiver);
        }
    }

    /**
     * Every resume reloads the data: with cached rules straight to the member list, otherwise
     * rules first, which then requests the list.
     */
    @Override
    protected void onResumed() {
        ((NewMainActivity) requireActivity()).showProgress(getString(R.string.progress_message_loading));
        // The progress shown above is closed by the market or error callbacks at the end of either
        // chain.
        if(GiftItemRuleManager.isLoaded()) {
            new MemberVTList2Request(treasureDataCallback).send();
            loading = false;
        }else {
            new ItemListRequest(itemListCallback).send();
        }
    }

    /**
     * Builds and shows a common dialog for the given type, unless one is already open.
     */
    public void showDialog(String title, String message, DialogType dialogType){
        // The type is saved before the open-dialog check, so the button listener reads the latest
        // type passed in.
        this.dialogType = dialogType;
        // A dialog counts as open until dismissCommonDialog clears the field.
        if (isDialogShowing()) {
            return;
        }

        CommonDialog dialog = null;
        // Single-button types show only the title; the two-button types also set the message and
        // get cancel and confirm buttons.
        switch (dialogType){
            case TREASURE_BOX:
            case NORMAL:
            case OPEN_BAG_TIMEOUT:
                dialog = createCommonDialog(getContext(), CommonDialog.Style.SINGLE);
                dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                break;
            case OPEN_BAG_HINT:
            case BANK_MESSAGE:
                dialog = createCommonDialog(getContext(), CommonDialog.Style.SINGLE);
                dialog.setMessage(message);
                dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                dialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                break;
        }



        // The title is set as HTML, so it may carry markup.
        dialog.setTitleHtml(title);
        dialog.setListener(commonDialogListener);
        dialog.show();
    }

    /**
     * Inflates the root once and reuses it, so the views and the adapter survive the fragment's
     * view being rebuilt.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews runs only on first inflation and only when the service is available; otherwise
        // the list views stay unset.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);

            if(!isServiceUnavailable()) {
                initViews();
            }
        }

        // don't create view more than once
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A view can have only one parent, so the cached root is detached from its old container
        // before it is returned.
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Reports true from creation until dismissCommonDialog clears the field, even if the dialog
     * was closed some other way.
     */
    public boolean isDialogShowing() {
        return commonDialog != null;
    }

    /**
     * Replaces any earlier listener; passing null stops the paging notices.
     */
    public void setListener(HasMoreListener listener) {
        this.listener = listener;
    }
}
