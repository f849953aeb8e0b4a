/*
 * Shows the member's virtual treasure cards, lets the user filter them by game, deadline and type,
 * and starts the matching game when a card is used. onResumed opens a loading dialog and sends two
 * requests: the prize-type list, only until an observer exists, and the card list. The card
 * callback keeps cards with status 1 in allCards, loads item rules if they are missing, then
 * refreshCardList filters them into CardAdapter. A tap runs onCardSelected and then useCard, which
 * checks level, maintenance and module state. It either starts a module download, whose completion
 * retries the pending card, or leads through LaunchRouter and alerts to the confirm dialog and
 * openGame. Most handlers read the card at selectedCardPosition, so that field must be set before
 * they run.
 */
package app.treasure;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment;
import parsers.GameItemData;
import data.ItemRule;
import protocol.MemberVTList2Data;
import parsers.VisualPrizeData;
import app.dialog.ImageDialog;
import app.dialog.LoadingDialog;
import app.ui.binding.ItemTreasureCardBinding;
import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import sgt.o8app.dialog.NewCommonDialog;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.GameIconMapping;
import sgt.o8app.main.GameNameListManager;
import sgt.o8app.main.GiftItemRuleManager;
import sgt.o8app.main.LaunchRouter;
import sgt.o8app.main.ModuleManager;
import sgt.o8app.main.SettingInfoManager;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.common.ActivityDialog;
import sgt.o8app.ui.common.CommonUseVtCardDialog;
import sgt.o8app.ui.common.PieProgressDrawable;
import sgt.o8app.ui.game.GameActivity;
import sgt.o8app.ui.game.GameFlagHelper;
import sgt.o8app.ui.game.GameWebViewActivity;
import sgt.o8app.ui.game.H5GameWebViewActivity;
import sgt.o8app.ui.game.LoadingActivity;
import sgt.o8app.ui.game.fishLobby.FishLobbyDataManager;
import sgt.o8app.ui.game.gameMenu.GameMenuItem;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;
import sgt.o8app.ui.game.seriesHall.SeriesHallWebViewActivity;
import sgt.o8app.ui.login.RegisterActivity;
import sgt.o8app.ui.settings.DeadlineActivity;
import sgt.o8app.ui.settings.GameNameActivity;
import sgt.o8app.ui.settings.TypeActivity;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.fdsapi.VirtualTreasure;
import sgt.utils.website.model.GameInfo;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.observer.VirtualTreasureObserver;
import sgt.utils.website.request.GetGameListforRecordRequest;
import sgt.utils.website.request.ItemListRequest;
import sgt.utils.website.request.MemberVTList2Request;
import sgt.utils.website.request.VisualPrizeListRequest;
import sgt.utils.website.updator.ModuleVersionState;

public class VirtualTreasureFragment extends BaseFragment {

    /**
     * Static, so it is shared by every instance of this fragment. It is refilled from the
     * prize-type response, and openGame, getSelectedCardGroupId and the expired-items callback all
     * use it to look up an item type's group id, name, title and game name.
     */
    public static List<PrizeTypeInfo> visualPrizes = new ArrayList<>();

    private CardAdapter cardAdapter;
    private View rootView = null;
    private RelativeLayout gameTypeLayout = null;
    private TextView gameTypeText = null;
    private RelativeLayout deadlineLayout = null;
    private TextView deadlineText = null;
    private RelativeLayout typeLayout = null;
    private TextView typeText = null;
    private RecyclerView cardList = null;
    private TextView emptyText = null;

    /**
     * Filter defaults that mean "no filter": game id 0 is all games, deadline 2 is unrestricted
     * and type 0 is all cards. filterCards treats exactly this combination as its pass-through
     * branch.
     */
    private int selectedGameId = 0;
    private int selectedDeadline = 2;
    private int selectedType = 0;

    /**
     * Unfiltered cards from the latest successful response, status 1 only. The adapter holds a
     * filtered copy that refreshCardList rebuilds from this list each time.
     */
    private List<MemberVTList2Data.TreasureItem> allCards = new ArrayList<>();

    private ActivityDialog activityDialog = null;

    /**
     * Null until the first prize-type response arrives. onResumed uses that null to decide whether
     * to request the prize-type list again or only re-register the existing observer.
     */
    private VirtualTreasureObserver treasureObserver = null;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the fragment. It is used only for the one-second retry after a module download completes.
     */
    private Handler handler = new Handler();
    private ModuleUpdateListener updateListener = null;

    // 選中卡片位置
    private int selectedCardPosition = -1;

    // 暫存下載遊戲前的卡片位置
    private int pendingCardPosition = -1;

    /**
     * Set true when onResumed sends the card request and false in onPaused. This class does not
     * read it.
     */
    public boolean isRequesting = false;
    /**
     * Set while the use-card confirmation dialog is open so a second dialog is not stacked.
     * dismissListener resets it, and the download-retry runnable also checks it before re-using a
     * card.
     */
    public boolean isDialogShowing = false;
    /**
     * Recreated on every resume. The card and item-rule callbacks dismiss it, so it stays visible
     * until both the card list and, when needed, the item rules have been handled.
     */
    private LoadingDialog progressDialog = null;

    // 後台的道具類型回應callback
    private VisualPrizeListRequest.VisualPrizeListListener treasureListCallback = new VisualPrizeListRequest.VisualPrizeListListener() {
        @Override
        public void onResult(List<VisualPrizeData.Prize> data) {

            // Clearing first makes each response replace the previous types instead of appending
            // duplicates to the shared static list.
            visualPrizes.clear();

            // Copies each Prize field by field into a PrizeTypeInfo and keeps the server's order,
            // so later lookups that stop at the first match depend on that order.
            for (int i = 0; i < data.size(); i++) {
                PrizeTypeInfo item = new PrizeTypeInfo();
                item.title = data.get(i).title;
                item.id = data.get(i).id;
                item.groupId = data.get(i).groupId;
                item.itemType = data.get(i).itemType;
                item.name = data.get(i).name;
                item.gameName = data.get(i).gameName;

                visualPrizes.add(item);
            }

            // 設置觀察者
            treasureObserver = new VirtualTreasureObserver(visualPrizeCallback);
            // Registration happens only after visualPrizes is filled, so when onExpiredItems runs
            // it can resolve names and titles by item type.
            registerObserver();
        }

        @Override
        public void onError(String errMsg) {
            Logger.error("receive get visual prize response error:\n" + errMsg);
        }
    };

    private VirtualTreasureObserver.VirtualTreasureListener visualPrizeCallback = new VirtualTreasureObserver.VirtualTreasureListener() {

        @Override
        public void onItems(ArrayList<VirtualTreasure.ItemInfo> items) {
        }

        @Override
        public void onItemTypes(ArrayList<VirtualTreasure.ItemTypeInfo> types, ArrayList<VirtualTreasure.TitleInfo> titles) {

        }

        @Override
        public void onExpiredItems(ArrayList<VirtualTreasure.ItemInfo> items) {
            // A null or empty list shows no dialog at all.
            if (items == null || items.size() <= 0)
                return;

            List<VisualPrizeItem> list = new ArrayList<>();
            // ExpirationDate is passed to Date as milliseconds since the epoch and shown as
            // year/month/day in the device's default time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");

            for (int i = 0; i < items.size(); i++) {
                VisualPrizeItem item = new VisualPrizeItem();
                // The image URL is built from the facade's URL at index 2 and the item type in
                // decimal. For example, ItemType 7 ends in
                // "/Html/UploadFiles/VTSGift/ItemType7.png".
                item.imageUrl = String.format(WebsiteFacade.getInstance().getUrl(2) + "/Html/UploadFiles/VTSGift/ItemType%d.png", items.get(i).ItemType);
                item.expirationDate = simpleDateFormat.format(new Date(items.get(i).ExpirationDate));
                item.count = items.get(i).Count;

                // A linear scan in which the first prize type with the same itemType supplies the
                // name and title. An item whose type is not in the list keeps null name and title.
                for (int j = 0; j < visualPrizes.size(); j++) {
                    if (items.get(i).ItemType == visualPrizes.get(j).itemType) {
                        item.name = visualPrizes.get(j).name;
                        item.title = visualPrizes.get(j).title;
                        break;
                    }
                }

                list.add(item);
            }
            // Every expired item goes into one list dialog. showVisualPrizeDialog first closes any
            // activity dialog that is still showing.
            showVisualPrizeDialog(R.string.activityDialog_title_visualPrize, list);
        }
    };

    private ActivityDialog.ActivityListener activityDialogCallback = new ActivityDialog.ActivityListener() {
        public void onCloseClicked() {
            // The reference is nulled after dismissing, so dismissActivityDialog and
            // showVisualPrizeDialog later treat the dialog as gone and build a fresh one.
            activityDialog.dismiss();
            activityDialog = null;
        }

        public void onCheckClicked() {
        }

        public void onTabSelected(int id) {
        }

        public void onPicClicked() {
        }
    };

    // 篩選選單按鈕
    private View.OnClickListener cardClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Rapid repeated taps are dropped, so each filter screen opens once per tap burst.
            if (ClickGuard.isFastClick())
                return;

            Intent intent = null;

            switch (v.getId()) {
                // 開啟遊戲選單
                case R.id.myTreasure_btn_gameType:
                    // The request codes used here (0 for game, 1 for deadline, 2 for type) are the
                    // ones onActivityResult switches on. If the game name list is not loaded yet,
                    // it is fetched first and gameNameListCallback opens the picker with the same
                    // extras and request code 0.
                    if (GameNameListManager.isGameNameListLoaded()) {
                        intent = new Intent(getContext(), GameNameActivity.class);
                        intent.putExtra("Source", 1);
                        intent.putExtra("GameAreaType", 0);
                        startActivityForResult(intent, 0);
                    } else {
                        ((NewMainActivity) requireActivity()).showProgress(getString(R.string.progress_message_loading));
                        GetGameListforRecordRequest request = new GetGameListforRecordRequest(gameNameListCallback);
                        request.setParameter(0);
                        request.send();
                    }
                    break;
                case R.id.myTreasure_btn_deadline:
                    intent = new Intent(getContext(), DeadlineActivity.class);
                    startActivityForResult(intent, 1);
                    break;
                case R.id.myTreasure_btn_type:
                    intent = new Intent(getContext(), TypeActivity.class);
                    startActivityForResult(intent, 2);
                    break;

                default:
                    break;
            }
        }
    };

    // 後台的玩家帳戶遊戲項目回應callback
    private GetGameListforRecordRequest.GameListForRecordListener gameNameListCallback = new GetGameListforRecordRequest.GameListForRecordListener() {
        @Override
        public void onResult(List<GameItemData.GameItem> data) {
            // Builds the picker list with a synthetic entry of id 0 and type 0 at the top,
            // followed by the server's games in their original order.
            List<GameItemData.GameItem> list = new ArrayList<>();
            GameItemData.GameItem gameItem = new GameItemData.GameItem();
            gameItem.id = 0;
            gameItem.name = getString(R.string.gameType_all);
            gameItem.type = 0;

            list.add(gameItem);
            list.addAll(data);
            GameNameListManager.create();
            // The combined list is stored in GameNameListManager before GameNameActivity is
            // started.
            GameNameListManager.setGameNameList(list);

            ((NewMainActivity) requireActivity()).dismissProgress();
            Intent intent = new Intent(getContext(), GameNameActivity.class);
            intent.putExtra("Source", 1);
            intent.putExtra("GameAreaType", 0);
            startActivityForResult(intent, 0);
        }

        @Override
        public void onError(String errMsg) {
            Logger.error("receive get game name list response Error:\n" + errMsg);
            ((NewMainActivity) requireActivity()).dismissProgress();
            // On failure the picker is not opened and the current game filter stays unchanged.
            Toast.makeText(getContext(), R.string.bank_top_up_get_data_fail, Toast.LENGTH_SHORT).show();
        }
    };

    // 後台的虛寶列表回應callback
    private MemberVTList2Request.MemberVTList2Listener treasureCardCallback = new MemberVTList2Request.MemberVTList2Listener() {
        @Override
        public void onSuccess(MemberVTList2Data.MemberVTList2Result data) {
            // resultCode 1 means the query succeeded with data. Any other code takes the else
            // branch, where 0 is reported as an error and every other value as "succeeded but
            // empty".
            if (data.resultCode == 1) { // 查詢成功，有資料
                // 紀錄所有的卡片
                allCards.clear();

                // Log使用
                String list = "";

                for (MemberVTList2Data.TreasureItem temp : data.items) {
                    // Only cards with status 1 enter allCards. Cards with any other status are
                    // neither shown nor logged.
                    if (temp.status == 1) {
                        allCards.add(temp);
                        // The concatenated string exists only for the Logger.report call after the
                        // loop.
                        list += "\n項目-" + temp.itemName + "-卡號 " + temp.cardNo + "-數量 " + temp.count + "-到期日 " + temp.expiryTime;
                    }
                }

                // When item rules are already loaded the list is drawn at once. Otherwise
                // ItemListRequest is sent, and itemRuleCallback dismisses the loading dialog and
                // draws the list once the rules arrive.
                if (GiftItemRuleManager.isLoaded()) {
                    progressDialog.dismiss();
                    refreshCardList();
                } else {
                    new ItemListRequest(itemRuleCallback).send();
                }

                Logger.report("VirtualCardList", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                        + " / resultCode: " + data.resultCode + " / resultMessage: 查詢成功，有資料"
                        + " / list: " + list);
            } else { // 查詢失敗或沒有資料

                // allCards is emptied so a later filter change cannot bring back cards from an
                // earlier response.
                allCards.clear();
                progressDialog.dismiss();
                cardList.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);

                String result = data.resultCode == 0 ? "查詢失敗，發生錯誤" : "查詢成功，但是沒有資料";

                Logger.report("VirtualCardList", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                        + " / resultCode: " + data.resultCode + " / resultMessage: " + result);
            }
        }

        @Override
        public void onError(String errMsg) {
            Logger.error("receive get treasure card response Error:\n" + errMsg);
            progressDialog.dismiss();
            cardList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);

            // Transport errors are logged in the same format as server results, using a fixed code
            // of 4.
            Logger.report("VirtualCardList", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                    + " / resultCode: 4" + " / resultMessage: onError -> " + errMsg);
        }
    };

    private ItemListRequest.ItemRuleListener itemRuleCallback = new ItemListRequest.ItemRuleListener() {
        @Override
        public void onSuccess(List<ItemRule.ItemRuleEntry> giftItem) {
            // The rules are handed to GiftItemRuleManager before refreshCardList runs, so the
            // manager already holds them when the list is drawn.
            progressDialog.dismiss();
            GiftItemRuleManager.init(giftItem);
            refreshCardList();
        }

        @Override
        public void onError(String errMsg) {
            Logger.error("receive get ItemList rule response Error:\n" + errMsg);
            progressDialog.dismiss();
            // If the rules fail to load, the empty text is shown even though allCards may hold
            // cards. Those cards appear on the next refresh.
            cardList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    };

    // 前往啟用卡片警告視窗
    private CommonUseVtCardDialog.NoOpListener cardDialogCallback = new CommonUseVtCardDialog.NoOpListener() {
        @Override
        public void onRightClick() {
            // Confirm opens the game and then logs the event. Both steps read the card at
            // selectedCardPosition, so that position must still be the card the dialog was shown
            // for.
            super.onRightClick();
            openGame();
            FirebaseAnalyticsHelper.logEventWithValue(VirtualTreasureFragment.this.getClass().getName(), "gamecard_ir_use_determine", buildCardLogKey(cardAdapter.getCard(selectedCardPosition)));
        }

        @Override
        public void onLeftClick() {
            super.onLeftClick();
            // Cancel only logs the event. The selection and the pending download position are left
            // unchanged.
            FirebaseAnalyticsHelper.logEventWithValue(VirtualTreasureFragment.this.getClass().getName(), "gamecard_ir_use_cancel", buildCardLogKey(cardAdapter.getCard(selectedCardPosition)));
        }
    };

    // 卡片列表
    private static class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {

        /**
         * The filtered cards that are on screen. updateProgress may run off the main thread, since
         * it posts its notifications through runOnUiThread, so the methods that change this list
         * synchronize on the adapter.
         */
        private final List<MemberVTList2Data.TreasureItem> cards = new ArrayList<>();
        private final CardClickListener clickListener;
        /**
         * Captured in onCreateViewHolder from the RecyclerView's context. updateProgress casts it
         * to Activity, so a progress update for a matching card needs at least one view holder to
         * have been created first.
         */
        private Context context;

        public CardAdapter(@NonNull CardClickListener clickListener) {
            this.clickListener = clickListener;
        }

        private void notifyProgressChanged(int position) {
            // The "progress" payload lets onBindViewHolder redraw only the pie overlay instead of
            // rebinding the whole card.
            notifyItemChanged(position, "progress");
        }

        @Override
        public void onBindViewHolder(@NonNull @NotNull CardViewHolder holder, int position, @NonNull @NotNull List<Object> payloads) {
            // Only the first payload is checked. With no payload, or any other first payload, the
            // card is fully rebound through the two-argument overload.
            if (payloads.isEmpty() || !payloads.get(0).equals("progress"))
                onBindViewHolder(holder, position);
            else
                holder.setProgress(cards.get(position).progress);
        }

        @NonNull
        @NotNull
        @Override
        public CardViewHolder onCreateViewHolder(@NonNull @NotNull ViewGroup parent, int viewType) {
            context = parent.getContext();
            ItemTreasureCardBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                    R.layout.item_treasure_card, parent, false);
            return new CardViewHolder(binding, clickListener);
        }

        /**
         * Every card whose gameId equals the parsed id is updated, so two cards for game 12 both
         * show 40 when progress 40 arrives for "12". A non-numeric id makes Integer.parseInt throw
         * NumberFormatException.
         */
        public synchronized void updateProgress(String gameId, int progress) {
            for (int i = 0; i < cards.size(); i++) {
                if (cards.get(i).gameId == Integer.parseInt(gameId)) {
                    cards.get(i).progress = progress;
                    // Copies the loop index into a final local so the lambda can capture it.
                    final int a = i;
                    ((Activity) context).runOnUiThread(() -> {
                        notifyProgressChanged(a);
                    });
                }
            }
        }

        public interface CardClickListener {
            void onCardClick(int position);
        }

        @Override
        public void onBindViewHolder(@NonNull @NotNull CardViewHolder holder, int position) {
            holder.bindCard(cards.get(position));
        }

        public synchronized void addCards(List<MemberVTList2Data.TreasureItem> filteredCards) {
            cards.addAll(filteredCards);
        }

        public synchronized void addCard(MemberVTList2Data.TreasureItem item) {
            cards.add(item);
        }

        public synchronized void clearCards() {
            cards.clear();
        }

        public MemberVTList2Data.TreasureItem getCard(int selectedPosition) {
            return cards.get(selectedPosition);
        }

        @Override
        public int getItemCount() {
            // Returns the list size, which is 0 when the list is empty.
            return cards.isEmpty() ? 0 : cards.size();
        }

        private static class CardViewHolder extends RecyclerView.ViewHolder {
            private final ItemTreasureCardBinding binding;
            private final CardClickListener clickListener;
            private final PieProgressDrawable progressDrawable;

            public CardViewHolder(@NonNull @NotNull ItemTreasureCardBinding binding, CardClickListener clickListener) {
                super(binding.getRoot());
                this.binding = binding;
                this.clickListener = clickListener;
                this.progressDrawable = new PieProgressDrawable();
                // The pie is drawn with c2_black_01 at alpha 50 out of 255, as a translucent shade
                // over the card image.
                progressDrawable.setColor(ContextCompat.getColor(binding.getRoot().getContext(), R.color.c2_black_01));
                progressDrawable.setAlpha(50);
                binding.progressImage.setImageDrawable(progressDrawable);
                // Only the card layout reacts to taps. onItemClick passes the holder's layout
                // position back to the fragment.
                binding.cardLayout.setOnClickListener(this::onItemClick);
            }

            public void bindCard(MemberVTList2Data.TreasureItem card) {
                binding.setCard(card);
                // Binding also restores the saved progress, so recycled holders do not keep a
                // stale pie from another card.
                setProgress(card.progress);
            }

            public void setProgress(int progress) {
                // The pie level is the remaining share. Progress 30 gives level 70, and progress
                // 100 gives 0. Values outside 0–100 reset to 0: progress -5 gives 105, which
                // becomes 0.
                int currentLevel = 100 - progress;
                if (currentLevel < 0 || currentLevel > 100)
                    currentLevel = 0;

                progressDrawable.setLevel(currentLevel);
                // postInvalidate may be called from any thread, unlike invalidate.
                binding.progressImage.postInvalidate();
            }

            private void onItemClick(View v) {
                // The layout position is used directly as an index into the adapter's cards list
                // through getCard.
                clickListener.onCardClick(getLayoutPosition());
            }
        }
    }

    // 1. 重置卡片列表
    // 2. 根據選項過濾卡片列表
    // 3. 更新卡片列表
    private void refreshCardList() {
        // The adapter, layout manager and click callback are created once, on the first refresh.
        // Later calls reuse them.
        if (cardAdapter == null) {
            cardAdapter = new CardAdapter(position -> {
                onCardSelected(position);
            });

            cardList.setLayoutManager(new LinearLayoutManager(getContext()));
            cardList.setAdapter(cardAdapter);
        }

        // The adapter is cleared and then refilled, so each call rebuilds the list from allCards
        // with the current filters.
        cardAdapter.clearCards();
        filterCards();

        // When no card matches, the RecyclerView is hidden and the empty text shown, and no
        // data-change notification is sent.
        if (cardAdapter.getItemCount() > 0) {
            cardAdapter.notifyDataSetChanged();
            emptyText.setVisibility(View.GONE);
            cardList.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
            cardList.setVisibility(View.GONE);
        }
    }

    /**
     * Eight branches, one for each combination of the three active filters. Type maps to
     * buyFeature: type 2 matches buyFeature 1 and type 1 matches 0, while deadline is compared
     * directly to item.duration. For example, game 12, deadline 1 and type 2 reach the last
     * branch, which keeps only cards with gameId 12, duration 1 and buyFeature 1.
     */
    private void filterCards() {
        if (selectedGameId == 0 &&
                selectedDeadline == 2 &&
                selectedType == 0) {
            //   No filter, add all cards
            cardAdapter.addCards(allCards);

        } else if (selectedDeadline == 2 &&
                selectedType == 0) {
            //   gameId != 0
            for (MemberVTList2Data.TreasureItem item : allCards) {
                if (item.gameId == selectedGameId) {
                    cardAdapter.addCard(item);
                }
            }

        } else if (selectedGameId == 0 &&
                selectedType == 0) {
            //   deadline != 2
            for (MemberVTList2Data.TreasureItem item : allCards) {
                if (item.duration == selectedDeadline) {
                    cardAdapter.addCard(item);
                }
            }

        } else if (selectedGameId == 0 &&
                selectedDeadline == 2) {
            //   type != all
            int buyFeature = selectedType == 2 ? 1 : 0;
            for (MemberVTList2Data.TreasureItem item : allCards) {
                if (item.buyFeature == buyFeature) {
                    cardAdapter.addCard(item);
                }
            }

        } else if (selectedType == 0) {
            //   gameId != 0 & deadline != 2
            for (MemberVTList2Data.TreasureItem item : allCards) {
                if (item.gameId == selectedGameId && item.duration == selectedDeadline) {
                    cardAdapter.addCard(item);
                }
            }

        } else if (selectedDeadline == 2) {
            //   gameId != 0 & type != all
            int buyFeature = selectedType == 2 ? 1 : 0;
            for (MemberVTList2Data.TreasureItem item : allCards) {
                if (item.gameId == selectedGameId && item.buyFeature == buyFeature) {
                    cardAdapter.addCard(item);
                }
            }

        } else if (selectedGameId == 0) {
            //   deadline != 2 & type != all
            int buyFeature = (selectedType == 2) ? 1 : 0;
            for (MemberVTList2Data.TreasureItem item : allCards) {
                if (item.duration == selectedDeadline && item.buyFeature == buyFeature) {
                    cardAdapter.addCard(item);
                }
            }

        } else {
            int buyFeature = (selectedType == 2) ? 1 : 0;
            //   gameId != 0 & deadline != 2 & type != all
            for (MemberVTList2Data.TreasureItem item : allCards) {
                if (item.gameId == selectedGameId && item.duration == selectedDeadline && item.buyFeature == buyFeature) {
                    cardAdapter.addCard(item);
                }
            }
        }
    }

    /**
     * Values other than 0, 1 and 2 leave the text unchanged.
     */
    private void updateTypeText(int type) {
        switch (type) {
            case 0:
                typeText.setText(R.string.myTreasure_allCard);
                break;
            case 1:
                typeText.setText(R.string.myTreasure_treasure);
                break;
            case 2:
                typeText.setText(R.string.myTreasure_buyFeature);
                break;
        }
    }

    private void updateDeadlineText(int selectedDeadline) {
        // The same values filterCards uses: 2 is unrestricted, 0 and 1 are the other two deadline
        // choices. Any other value leaves the text unchanged.
        switch (selectedDeadline) {
            case 2:
                deadlineText.setText(R.string.myTreasure_unrestricted);
                break;
            case 0:
                deadlineText.setText(R.string.myTreasure_forever);
                break;
            case 1:
                deadlineText.setText(R.string.myTreasure_terminable);
                break;
        }
    }

    // 顯示活動視窗
    private void showActivityDialog(int titleId) {
        // Expects activityDialog to be non-null. Its only caller, showVisualPrizeDialog, builds
        // the dialog just before calling it.
        activityDialog.setTitle(titleId);
        activityDialog.setListener(activityDialogCallback);
        activityDialog.show();
    }

    // 發送請求取得虛寶資料
    @Override
    protected void onResumed() {
        // Any earlier loading dialog is dismissed before a new one is made, so repeated resumes do
        // not stack dialogs.
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = new LoadingDialog(requireContext());
        progressDialog.showMessage(getString(R.string.progress_message_loading));

        // The observer is re-registered on each resume because onPaused removes it. The prize-type
        // list is only requested again while no observer exists yet.
        if (treasureObserver != null)
            registerObserver();
        else {
            new VisualPrizeListRequest(treasureListCallback).send();
        }

        MemberVTList2Request request = new MemberVTList2Request(treasureCardCallback);
        // When any of the three game screens is alive, the request carries the current game id,
        // group id and card game name. Otherwise it is sent without parameters.
        if (GameActivity.getGameActivity() != null || H5GameWebViewActivity.getInstance() != null
                || GameWebViewActivity.getInstance() != null)
            request.setParameter(
                    ModelHelper.getInt(GlobalModel.Member.currentGameId),
                    ModelHelper.getInt(GlobalModel.Member.currentGroupId),
                    ModelHelper.getString(GlobalModel.VirtualCard.gameName)
            );
        request.send();
        isRequesting = true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_card;
    }

    @Override
    protected void onSetup() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is cached, so views are bound and the download listener registered
        // only once per fragment. When the service is unavailable bindViews is skipped, and the
        // view fields and updateListener stay null.
        if (rootView != null) {
        } else {
            rootView = super.onCreateView(inflater, container, savedInstanceState);

            if (isServiceUnavailable() == false) {
                bindViews();
            }
        }
        // The cached root may still be attached to the previous container. It is detached first
        // because a View can have only one parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null)
            parent.removeView(rootView);

        return rootView;
    }

    // 取得遊戲類型：0=1:1 遊戲，1=1:100 遊戲，-1=找不到
    public int getGameListType(int gameID, int groupID) {
        // A match needs both the game id and the group id. The one-to-one list is checked first,
        // so a pair present in more than one list reports 0.
        List<GameInfo> game1List = GameMenuManager.getInstance().getOneToOneGames();
        for (GameInfo item : game1List) {
            if (item.gameId == gameID && item.groupId == groupID)
                return 0;
        }

        List<GameInfo> game2List = GameMenuManager.getInstance().getOneToHundredGames();
        for (GameInfo item : game2List) {
            if (item.gameId == gameID && item.groupId == groupID)
                return 1;
        }

        List<GameInfo> game3List = GameMenuManager.getInstance().getExtraOneToHundredGames();
        for (GameInfo item : game3List) {
            if (item.gameId == gameID && item.groupId == groupID)
                return 1;
        }

        return -1;
    }

    public void openGame() {
        // Both openGame and getSelectedCardGroupId depend on selectedCardPosition being a valid
        // index into the adapter's current list.
        MemberVTList2Data.TreasureItem card = cardAdapter.getCard(selectedCardPosition);

        int groupId = 0;
        // The first prize type whose itemType matches supplies the group id and is saved into
        // GlobalModel as the selected card. If none matches, groupId stays 0 and nothing is saved.
        for (int i = 0; i < visualPrizes.size(); i++) {
            if (card.itemType == visualPrizes.get(i).itemType) {
                groupId = visualPrizes.get(i).groupId;

                // 儲存選中的卡片資訊
                ModelHelper.setString(GlobalModel.VirtualCard.cardNo, String.valueOf(card.cardNo));
                ModelHelper.setInt(GlobalModel.VirtualCard.itemType, visualPrizes.get(i).itemType);
                ModelHelper.setString(GlobalModel.VirtualCard.itemName, visualPrizes.get(i).name);
                ModelHelper.setString(GlobalModel.VirtualCard.gameName, visualPrizes.get(i).gameName);
                ModelHelper.setInt(GlobalModel.VirtualCard.gameId, card.gameId);
                ModelHelper.setInt(GlobalModel.VirtualCard.groupId, groupId);

                break;
            }
        }

        // An open game screen is reused rather than started again, checked in this order:
        // GameActivity, H5GameWebViewActivity, GameWebViewActivity. In each of these cases
        // autoJoin and launchedByCard are set to false.
        if (GameActivity.getGameActivity() != null) {

            ModelHelper.setBoolean(GlobalModel.Game.autoJoin, false);
            ModelHelper.setBoolean(GlobalModel.VirtualCard.launchedByCard, false);

            Intent intent = new Intent(getActivity(), GameActivity.class);
            // SINGLE_TOP together with REORDER_TO_FRONT brings the existing instance forward
            // instead of creating another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);

        } else {

            String gameUrl = "";
            int gameFlag = 0;

            if (H5GameWebViewActivity.getInstance() != null) {
                ModelHelper.setBoolean(GlobalModel.Game.autoJoin, false);
                ModelHelper.setBoolean(GlobalModel.VirtualCard.launchedByCard, false);

                Intent intent = new Intent(getActivity(), H5GameWebViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            } else if (GameWebViewActivity.getInstance() != null) {
                ModelHelper.setBoolean(GlobalModel.Game.autoJoin, false);
                ModelHelper.setBoolean(GlobalModel.VirtualCard.launchedByCard, false);

                Intent intent = new Intent(getActivity(), GameWebViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);

            } else if (GameIconMapping.getCategory(card.gameId) == 5) {
                // For category 5 games the URL and flag come from the menu item. A missing item
                // leaves the URL empty and the flag 0, and the game is still started.
                GameMenuItem item = GameMenuManager.getInstance().getItem(card.gameId, groupId);

                if (item != null) {
                    gameUrl = item.url;
                    gameFlag = item.gameFlag;
                }

                ModelHelper.setBoolean(GlobalModel.VirtualCard.launchedByCard, true);
                H5GameWebViewActivity.startGame(getActivity(), gameUrl, card.gameId, groupId, gameFlag, false, -1, -1);

            } else if (GameIconMapping.isType18(card.gameId)) {
                GameMenuItem item = GameMenuManager.getInstance().getItem(card.gameId, groupId);
                if (item != null) {
                    ModelHelper.setBoolean(GlobalModel.VirtualCard.launchedByCard, true);

                    // A reserve number other than -1 rejoins the reserved seat, and any other case
                    // takes a random seat. When no menu item exists nothing is launched.
                    GameActivity.JoinType joinType = item.getReserveNumber() != -1 ? GameActivity.JoinType.BAKC_TO_RESERVED : GameActivity.JoinType.RANDOM_SEAT;
                    SeriesHallWebViewActivity.startWithJoinType(getContext(), item.gameId, item.groupId, joinType.ordinal());
                }

            } else {
                ModelHelper.setBoolean(GlobalModel.VirtualCard.launchedByCard, true);
                // Any other game starts through LoadingActivity with the normal join type, the
                // card's game id, the looked-up group id and page index 3.
                Intent intent = new Intent(getContext(), LoadingActivity.class);
                intent.putExtra("game_id", card.gameId);
                intent.putExtra("group_id", groupId);
                intent.putExtra("join_type", GameActivity.JoinType.NORMAL.ordinal());
                intent.putExtra("page_index", 3);
                startActivity(intent);
            }
        }
    }

    // region 註冊、消除事務訊息
    private void registerObserver() {

        WebsiteFacade facade = WebsiteFacade.getInstance();
        // A null facade skips registration silently. A RemoteException is printed and otherwise
        // ignored, so the observer may end up not registered.
        if (facade != null) {
            try {
                facade.addObserver(treasureObserver);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void unregisterObserver() {

        // Mirrors registerObserver and is called from both onPaused and onTearDown.
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if (facade != null) {
            try {
                facade.removeObserver(treasureObserver);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    // endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the service is unavailable, bindViews never ran, so the text views used below would
        // be null.
        if (isServiceUnavailable())
            return;

        // Only RESULT_OK changes the filters. A successful result, even with an unknown request
        // code, then refreshes the list.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0: {
                    String gameName = data.getStringExtra("GameName");
                    if (gameName != null && gameName.length() > 0) {
                        gameTypeText.setText(gameName);
                        // The picker returns a display name. The "all games" string maps to 0 and
                        // any other name is converted back to an id by GameNameListManager.
                        selectedGameId = gameName.equals(getString(R.string.myTreasure_allGame)) ? 0 : GameNameListManager.getGameIdByName(gameName);
                    }
                }
                break;
                case 1: {
                    // A missing extra defaults to 0 for both deadline and type. For deadline this
                    // is a real filter value, not "unrestricted" (2).
                    selectedDeadline = data.getIntExtra("Deadline", 0);
                    updateDeadlineText(selectedDeadline);
                }
                break;
                case 2: {
                    selectedType = data.getIntExtra("Type", 0);
                    updateTypeText(selectedType);
                }
                break;
                default:
                    break;
            }

            refreshCardList(); // 更新選單後刷新卡片列表
        }
    }

    private void bindViews() {
        gameTypeLayout = rootView.findViewById(R.id.myTreasure_btn_gameType);
        gameTypeText = rootView.findViewById(R.id.myTreasure_tv_gameType);
        deadlineLayout = rootView.findViewById(R.id.myTreasure_btn_deadline);
        deadlineText = rootView.findViewById(R.id.myTreasure_tv_deadline);
        typeLayout = rootView.findViewById(R.id.myTreasure_btn_type);
        typeText = rootView.findViewById(R.id.myTreasure_tv_type);
        cardList = rootView.findViewById(R.id.rvTreasure);
        emptyText = rootView.findViewById(R.id.myTreasure_tv_noRecord);
        // The empty-state text is set once here. refreshCardList and the callbacks only toggle its
        // visibility.
        emptyText.setText(R.string.search_no_virtual_treasure_hint);

        gameTypeLayout.setOnClickListener(cardClickListener);
        deadlineLayout.setOnClickListener(cardClickListener);
        typeLayout.setOnClickListener(cardClickListener);

        // 註冊下載監聽
        updateListener = new ModuleUpdateListener();
        // The listener receives download progress and completion for game modules. onTearDown
        // removes it.
        ModuleManager.addDownloadListener(updateListener);
    }

    /**
     * Compares the running game's id and group id with the card's gameId and the group id looked
     * up from visualPrizes. With no game screen alive it returns false, so the plain confirm text
     * is shown.
     */
    private boolean isGameChanged(MemberVTList2Data.TreasureItem item) {
        if (GameActivity.getGameActivity() != null) {

            if (GameActivity.getGameActivity().getGameId() != item.gameId ||
                    GameActivity.getGameActivity().getGroupId() != getSelectedCardGroupId()) {
                return true;
            }

        } else {
            if (GameWebViewActivity.getInstance() != null) {
                if (GameWebViewActivity.getInstance().getGameId() != item.gameId ||
                        GameWebViewActivity.getInstance().getGroupId() != getSelectedCardGroupId()) {
                    return true;
                }
            } else if (H5GameWebViewActivity.getInstance() != null) {
                if (H5GameWebViewActivity.getInstance().getGameId() != item.gameId ||
                        H5GameWebViewActivity.getInstance().getGroupId() != getSelectedCardGroupId()) {
                    return true;
                }
            }
        }
        return false;
    }


    // 判斷遊戲是否維護中
    private boolean isGameMaintaining(int gameID) {
        // Fish games count as maintaining when their detail is missing or flagged. The detail is
        // fetched twice, with the same ids each time.
        if (FishLobbyDataManager.getInstance().isFishGame(gameID)) {
            return FishLobbyDataManager.getInstance().getGameDetail(gameID, getSelectedCardGroupId()) == null
                    || FishLobbyDataManager.getInstance().getGameDetail(gameID, getSelectedCardGroupId()).isMaintain();

        } else {
            GameMenuItem data = GameMenuManager.getInstance().getItem(gameID, getSelectedCardGroupId());
            if (data != null) {
                // The extra report is made only for normal-type games whose status is not 3. The
                // return value below applies to every non-fish game.
                boolean isSecondGeneration = GameIconMapping.isNormalType(gameID);
                if (isSecondGeneration) {
                    if (data.gameEnableStatus != 3) {
                        Logger.report("checkGameEnable2", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / gameID: " +
                                gameID + " / groupID: " + getSelectedCardGroupId() + " / data.StatusID: " + data.gameEnableStatus);
                    }
                }

                // Any status other than 3 counts as maintaining. A missing menu item also counts
                // as maintaining.
                return data.gameEnableStatus != 3;
            } else {
                Logger.report("checkGameEnable2", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / gameID: " +
                        gameID + " / groupID: " + getSelectedCardGroupId() + " / msg: gameMenuItem == null");
                return true;
            }
        }
    }

    // 魚機遊戲回傳 4 或 22，其他回傳 -1
    private int getGameStatusCode(int gameID, int groupID) {
        // Fish games return 22 when the group is 22 and 4 otherwise. In useCard, 4 takes the
        // one-to-one route and 22 the one-to-hundred route.
        if (FishLobbyDataManager.getInstance().isFishGame(gameID)) {

            return groupID == 22 ? 22 : 4;
        } else {
            return -1;
        }
    }

    private int getSelectedCardGroupId() {
        // Returns the group id of the first prize type matching the selected card's itemType. It
        // returns -1 when no type matches, for example before the prize-type list has arrived.
        MemberVTList2Data.TreasureItem card = cardAdapter.getCard(selectedCardPosition);
        for (int i = 0; i < visualPrizes.size(); i++) {
            if (card.itemType == visualPrizes.get(i).itemType) {
                return visualPrizes.get(i).groupId;
            }
        }

        return -1;
    }

    // APK內是否有該下載模組
    private boolean isGameDownloaded(int gameId) {
        // Games that are not normal type have no downloadable module, so they always count as
        // downloaded.
        if (!GameIconMapping.isNormalType(gameId)) {
            return true;
        }

        // Module names are the normalized game id written in decimal, the same key that
        // getModuleVersionState, startModuleDownload and updateModule use.
        String moduleName = Integer.toString(GameIconMapping.normalizeGameId(gameId));
        return ModuleManager.isModuleEnabled(moduleName);
    }

    // 取得遊戲模組的版本狀態
    private ModuleVersionState getModuleVersionState(int gameId) {
        String moduleName = Integer.toString(GameIconMapping.normalizeGameId(gameId));
        return WebsiteFacade.getInstance().getUpdator().getModuleState(moduleName);
    }

    // 重新下載模組
    private void startModuleDownload(int gameID) {
        String moduleName = Integer.toString(GameIconMapping.normalizeGameId(gameID));
        // Calls ModuleManager.clearModule for the module name. useCard calls this when the module
        // is reported as not enabled.
        ModuleManager.clearModule(moduleName);
    }

    // 下載或更新模組
    private void updateModule(int gameID) {
        String moduleName = Integer.toString(GameIconMapping.normalizeGameId(gameID));
        // Starts a download or update of the module. onUpdateComplete later retries the pending
        // card.
        ModuleManager.downloadModule(moduleName);
    }

    private void dismissActivityDialog() {
        // A dialog that exists but is not showing is left referenced and not dismissed.
        if (activityDialog != null && activityDialog.isShowing()) {
            activityDialog.dismiss();
            activityDialog = null;
        }
    }

    private void showVisualPrizeDialog(int titleId, List<VisualPrizeItem> items) {
        dismissActivityDialog();

        // Each call builds a new dialog in the expired-prize style, sized by the screen scale.
        activityDialog = new ActivityDialog(getContext(), ActivityDialog.Style.VISUAL_PRIZE_EXPIRED, ScreenScale.getScale());
        activityDialog.showVisualPrizeList(items);
        showActivityDialog(titleId);
    }

    private void onCardSelected(int position) {
        // 紀錄選中卡片
        selectedCardPosition = position;

        // 記錄下載完成後要啟用的卡片
        if (pendingCardPosition == -1) {
            // Only the first card tapped while no download is pending is kept. Later taps change
            // the selection but not the card to use after the download.
            pendingCardPosition = position;
        }

        useCard();
    }

    //啟用卡片
    private void useCard() {
        // The fast-click check comes after onCardSelected has already stored the position, so a
        // throttled tap still changes selectedCardPosition.
        if (ClickGuard.isFastClick() || selectedCardPosition == -1)
            return;

        // While the web game screen reports 1295 as its game id for close, cards cannot be used
        // and a notice dialog appears instead.
        if (GameWebViewActivity.getInstance() != null && GameWebViewActivity.getInstance().getGameIdForClose() == 1295) {
            showGamingCannotUse();
            return;
        }

        MemberVTList2Data.TreasureItem card = cardAdapter.getCard(selectedCardPosition);
        FirebaseAnalyticsHelper.logEventWithValue(getClass().getName(), "gamecard_ir_use_click", buildCardLogKey(card));

        // 受限遊戲，等級不足時無法使用
        if (GameMenuManager.getInstance().indexOfRestrictedGame(card.gameId) != -1 && ModelHelper.getInt(GlobalModel.MemberFields.VIP_LEVEL) < 5) {

            String warningMessage;
            if (card.buyFeature == 1) {
                warningMessage = getString(R.string.dialog_btn_use_card_black_buy_feature);
            } else {
                warningMessage = getString(R.string.dialog_btn_use_card_black);
            }
            ((NewMainActivity) getActivity()).showDialog(warningMessage, null, NewMainActivity.DialogType.MESSAGE);

            Logger.report("UseVirtualCard", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / gameID: " +
                    card.gameId + " / groupID: " + getSelectedCardGroupId() + " / " + warningMessage);

            return;

        } else if (getSelectedCardGroupId() == 9 && ModelHelper.getInt(GlobalModel.MemberFields.VIP_LEVEL) < 5) { // 魚機館

            String warningMessage;
            if (card.buyFeature == 1) {
                warningMessage = getString(R.string.dialog_btn_use_card_black_buy_feature);
            } else {
                warningMessage = getString(R.string.dialog_btn_use_card_black);
            }
            ((NewMainActivity) getActivity()).showDialog(warningMessage, null, NewMainActivity.DialogType.MESSAGE);

            Logger.report("UseVirtualCard", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / gameID: " +
                    card.gameId + " / groupID: " + getSelectedCardGroupId() + " / 魚機館" + warningMessage);

            return;

        } else if (isGameMaintaining(card.gameId)) { // 判斷遊戲狀態，是否為維護中

            GameMenuItem data = GameMenuManager.getInstance().getItem(card.gameId, getSelectedCardGroupId());

            // 帶有 QA 旗標的遊戲，僅 QA 可進入
            if (data != null && GameFlagHelper.isTestGame(data.gameFlag)) {
                boolean isQaRole = ModelHelper.getBoolean(GlobalModel.Config.isQaRole);
                if (!isQaRole) { // 不是QA的玩家不能進
                    ((NewMainActivity) getActivity()).showDialog(
                            getString(R.string.dialog_btn_use_card_maintain), null, NewMainActivity.DialogType.MESSAGE);

                    Logger.report("checkGameEnable2", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / gameID: " +
                            card.gameId + " / groupID: " + getSelectedCardGroupId() + " / QA維護狀態");
                    return;
                }

            } else { // 直接提示維護
                ((NewMainActivity) getActivity()).showDialog(
                        getString(R.string.dialog_btn_use_card_maintain), null, NewMainActivity.DialogType.MESSAGE);

                Logger.report("checkGameEnable2", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / gameID: " +
                        card.gameId + " / groupID: " + getSelectedCardGroupId() + " / 非QA維護狀態");
                return;
            }
        }

        // 判斷遊戲是否正在更新
        if (getModuleVersionState(card.gameId) == ModuleVersionState.updating) {
            Logger.report("UseVirtualCard", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / gameID: " +
                    card.gameId + " / groupID: " + getSelectedCardGroupId() + " / 更新中");
            return;
        }

        // 判斷遊戲是否需要下載或是更新
        if (getModuleVersionState(card.gameId) == ModuleVersionState.noDownloads ||
                getModuleVersionState(card.gameId) == ModuleVersionState.needUpdate) {

            // 下載或更新遊戲
            updateModule(card.gameId);

            Logger.report("UseVirtualCard", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / gameID: " +
                    card.gameId + " / groupID: " + getSelectedCardGroupId() + " / 下載遊戲");

        } else if (isGameDownloaded(card.gameId) == false) { // 模組不存在，重新下載
            // This branch runs when the version state is fine but ModuleManager reports the module
            // as not enabled.
            startModuleDownload(card.gameId);

            Logger.report("UseVirtualCard", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / gameID: " +
                    card.gameId + " / groupID: " + getSelectedCardGroupId() + " / 遊戲需要重新下載");

        } else {
            // 遊戲已更新完成，清除紀錄下載遊戲資訊
            pendingCardPosition = -1;
            // 確認遊戲狀態
            GameMenuItem menuItem = GameMenuManager.getInstance().getItem(card.gameId, getSelectedCardGroupId());
            // The && binds first, so this reads as (menu item found and listed as one-to-one) or
            // fish status 4. A fish game outside group 22 therefore takes this route even without
            // a menu item.
            if (menuItem != null && getGameListType(card.gameId, getSelectedCardGroupId()) == 0 ||
                    getGameStatusCode(card.gameId, getSelectedCardGroupId()) == 4) { // 1:1 虛寶卡遊戲

                new LaunchRouter(new LaunchRouter.RouteCallback() {
                    @Override
                    public void onResult(int code) {
                        ((NewMainActivity) getActivity()).dismissProgress();
                        // Router codes: 0 means the phone is not verified and 1 means points are
                        // short. Any other code goes on to the diamond check and then the confirm
                        // alert.
                        switch (code) {
                            case 0:
                                // 手機號碼未驗證
                                showPhoneVerifyAlert();
                                break;

                            case 1:
                                // 點數不足
                                showShortOfCoinAlert();
                                break;

                            default:
                                // 鑽石等級不足
                                if (menuItem != null && GameFlagHelper.isDiamondLimited(menuItem.gameFlag) &&
                                        ModelHelper.getInt(GlobalModel.MemberFields.VIP_LEVEL) < 5 &&
                                        GameIconMapping.isVipExempt(card.gameId) == false) {
                                    showDiamondLimitedAlert();
                                    return;

                                } else {

                                    showUseAlert(); // 秀彈窗( 1:1 虛寶卡遊戲)
                                    Logger.report("UseVirtualCard", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / gameID: " +
                                            card.gameId + " / groupID: " + getSelectedCardGroupId() + " / 秀彈窗( 1:1 虛寶卡遊戲)");
                                }
                                break;
                        }
                    }
                });

            } else if (getGameListType(card.gameId, getSelectedCardGroupId()) == 1 ||
                    getGameStatusCode(card.gameId, getSelectedCardGroupId()) == 22) { // 1:100 虛寶卡遊戲
                showUseAlert(); // 秀彈窗( 1:100 虛寶卡遊戲)

                Logger.report("UseVirtualCard", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / gameID: " +
                        card.gameId + " / groupID: " + getSelectedCardGroupId() + " / 秀彈窗( 1:100 虛寶卡遊戲)");
            }
        }
    }

    // 啟用卡片確認彈窗
    private void showUseAlert() {

        MemberVTList2Data.TreasureItem card = cardAdapter.getCard(selectedCardPosition);
        FirebaseAnalyticsHelper.logEventWithValue(getClass().getName(), "gamecard_ir_use_alert", buildCardLogKey(card));

        // 更換遊戲
        if (isGameChanged(card)) {
            showUseCardDialog(
                    card,
                    getString(card.buyFeature == 1 ? R.string.dialog_btn_use_card_change_buy_feature : R.string.dialog_btn_use_card_change), // 遊戲中，更換遊戲？
                    R.drawable.common_dialog_text_go);

        } else {
            showUseCardDialog(
                    card,
                    getString(card.buyFeature == 1 ? R.string.dialog_btn_use_card_buy_feature : R.string.dialog_btn_use_card), // 確認啟用遊戲
                    R.drawable.common_dialog_text_comfirm);
        }
    }

    // 鑽石等級不足提示彈窗
    private void showDiamondLimitedAlert() {
        FirebaseAnalyticsHelper.logEventWithValue(getClass().getName(), "gamecard_ir_diamond_limited_alert", buildCardLogKey(cardAdapter.getCard(selectedCardPosition)));
        // The right button opens the bank tab through onDiamondLimitedAction. Either button is
        // logged.
        NewCommonDialog dialog = new NewCommonDialog.Builder(getString(R.string.menu_vip_experience_quickly), R.drawable.common_dialog_text_cancel, R.drawable.common_dialog_text_gotostore)
                .build(getContext(), this::onDiamondLimitedAction);
        dialog.show();
    }

    // 手機號碼未驗證警告視窗
    private void showPhoneVerifyAlert() {
        // The alert text is formatted with the value from SettingInfoManager.getSoundVolume() as
        // its argument.
        String content = getString(R.string.one_to_one_game_mobile_limit, SettingInfoManager.getSoundVolume());
        FirebaseAnalyticsHelper.logEventWithValue(getClass().getName(), "gamecard_ir_phone_verify_alert", buildCardLogKey(cardAdapter.getCard(selectedCardPosition)));
        // The left button shows the phone-binding tutorial. The right button opens the account
        // screen in binding mode.
        NewCommonDialog dialog = new NewCommonDialog.Builder(content, R.drawable.common_dialog_text_setlater, R.drawable.common_dialog_text_phone)
                .build(getContext(), this::onPhoneVerifyAction);
        dialog.show();
    }

    // 手機號碼未驗證綁定教學
    private void showPhoneBindTeaching() {
        ImageDialog dialog = new ImageDialog(requireContext(), R.drawable.dialog_phone_bind_teaching);
        dialog.setMessage(getString(R.string.bind_mobile_remind))
                .setButton(getString(R.string.dialog_btn_i_know), this::onPhoneVerifyKnow)
                .show();
    }

    // 遊戲中無法使用虛寶卡
    private void showGamingCannotUse() {
        // Does nothing when the fragment is detached, since the dialog needs a context.
        if (getContext() != null) {
            NewCommonDialog dialog = new NewCommonDialog.Builder(
                    getString(R.string.myTreasure_gaming_can_not_use),
                    R.drawable.common_dialog_text_comfirm)
                    .build(getContext(), null);
            dialog.show();
        }
    }

    // 點數不足提示彈窗
    private void showShortOfCoinAlert() {

        String content = getString(R.string.one_to_one_game_point_limit, SettingInfoManager.getSoundVolume());
        FirebaseAnalyticsHelper.logEventWithValue(getClass().getName(), "gamecard_ir_short_of_coin_alert", buildCardLogKey(cardAdapter.getCard(selectedCardPosition)));
        // The right button switches to the bank tab through onShortOfCoinAction.
        NewCommonDialog dialog = new NewCommonDialog.Builder(content, R.drawable.common_dialog_text_cancel, R.drawable.common_dialog_text_gotostore)
                .build(getContext(), this::onShortOfCoinAction);
        dialog.show();
    }

    // 前往啟用虛寶卡警告視窗
    private void showUseCardDialog(MemberVTList2Data.TreasureItem card, String message, int rightButton) {
        // isDialogShowing blocks a second dialog until dismissListener clears the flag when this
        // one closes.
        if (!isDialogShowing) {
            isDialogShowing = true;
            CommonUseVtCardDialog dialog = new CommonUseVtCardDialog(getContext(), message, card.itemName, rightButton, card.description);
            dialog.setListener(cardDialogCallback);
            dialog.setOnDismissListener(dismissListener);
            dialog.show();
        }
    }

    private String buildCardLogKey(MemberVTList2Data.TreasureItem card) {
        // The analytics value joins item name and card number, so item "A" with card number 77
        // gives "A_77".
        return card.itemName + "_" + card.cardNo;
    }

    /**
     * One row of the expired-prize dialog, filled in onExpiredItems.
     */
    public static class VisualPrizeItem {
        public String name;
        public String title;
        public String imageUrl;
        public String expirationDate;
        public int count;
    }

    /**
     * One prize type from the server. itemType is the key that cards are matched on.
     */
    static class PrizeTypeInfo {
        public String title;
        public int id;
        public int groupId;
        public int itemType;
        public String name;
        public String gameName;
    }

    private class ModuleUpdateListener implements sgt.utils.website.updator.ModuleUpdateListener {
        @Override
        public void onUpdateStart(String gameId) {
        }

        @Override
        public void onUpdateError(String gameId, int errorCode) {
            // A failed download drops the pending card, so it is never used automatically.
            pendingCardPosition = -1;
        }

        @Override
        public void onUpdateProgress(String gameId, int progress) {
            // Guarded because download events can arrive before the first refresh has created the
            // adapter.
            if (cardAdapter != null)
                cardAdapter.updateProgress(gameId, progress);
        }

        @Override
        public void onUpdateComplete(String gameId) {
            // Forces the pie to 100 so the overlay clears (level 0) even if the last progress
            // event was lower.
            if (cardAdapter != null)
                cardAdapter.updateProgress(gameId, 100);

            if (pendingCardPosition != -1) {

                // After a one-second delay, the pending card is used only if the fragment is still
                // attached and neither this fragment's dialog nor the main activity's is showing.
                // The pending position is cleared in every case.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && !isDialogShowing && !((NewMainActivity) getActivity()).isDialogShowing()) {
                            selectedCardPosition = pendingCardPosition;
                            useCard();
                        }

                        pendingCardPosition = -1;
                    }
                }, 1000);
            }
        }
    }

    // 鑽石等級不足彈窗-動作處理
    private void onDiamondLimitedAction(NewCommonDialog dialog, NewCommonDialog.WitchBtn witchBtn) {
        if (witchBtn == NewCommonDialog.WitchBtn.RIGHT) {
            // Nothing happens when detached. getContext() is cast to NewMainActivity, so the host
            // must be that activity.
            if (getContext() != null) {
                FirebaseAnalyticsHelper.logEventWithValue(getClass().getName(), "gamecard_ir_diamond_limited_recharge", buildCardLogKey(cardAdapter.getCard(selectedCardPosition)));
                ((NewMainActivity) getContext()).selectTab(NewMainActivity.Tab.BANK);
            }
        } else {
            FirebaseAnalyticsHelper.logEventWithValue(getClass().getName(), "gamecard_ir_diamond_limited_cancel", buildCardLogKey(cardAdapter.getCard(selectedCardPosition)));
        }
    }

    // 手機號碼未驗證警告視窗-動作處理
    private void onPhoneVerifyAction(NewCommonDialog dialog, NewCommonDialog.WitchBtn witchBtn) {
        if (witchBtn == NewCommonDialog.WitchBtn.RIGHT) {
            FirebaseAnalyticsHelper.logEventWithValue(getClass().getName(), "gamecard_ir_phone_verify_bind", buildCardLogKey(cardAdapter.getCard(selectedCardPosition)));
            // Opens RegisterActivity for binding rather than registration, pre-filled with the
            // stored account and source id.
            Intent intent = new Intent(getContext(), RegisterActivity.class);
            intent.putExtra("is_register", false);
            intent.putExtra("account", ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT));
            intent.putExtra("account_existed", true);
            intent.putExtra("source_id", ModelHelper.getInt(GlobalModel.MemberFields.SOURCE_ID));
            intent.putExtra("comeFrom", 1);
            startActivity(intent);

        } else {
            // The later button shows the binding tutorial image.
            showPhoneBindTeaching();
            FirebaseAnalyticsHelper.logEventWithValue(getClass().getName(), "gamecard_ir_phone_verify_later", buildCardLogKey(cardAdapter.getCard(selectedCardPosition)));
        }
    }

    // 手機號碼未驗證綁定教學-動作處理
    private void onPhoneVerifyKnow(View view) {
        FirebaseAnalyticsHelper.logEventWithValue(getClass().getName(), "gamecard_ir_phone_verify_know", buildCardLogKey(cardAdapter.getCard(selectedCardPosition)));
    }

    // 點數不足提示彈窗-動作處理
    private void onShortOfCoinAction(NewCommonDialog dialog, NewCommonDialog.WitchBtn witchBtn) {
        if (witchBtn == NewCommonDialog.WitchBtn.RIGHT) {
            if (getContext() != null) {
                FirebaseAnalyticsHelper.logEventWithValue(getClass().getName(), "gamecard_ir_short_of_coin_recharge", buildCardLogKey(cardAdapter.getCard(selectedCardPosition)));
                ((NewMainActivity) getContext()).selectTab(NewMainActivity.Tab.BANK);
            }
        } else {
            FirebaseAnalyticsHelper.logEventWithValue(getClass().getName(), "gamecard_ir_short_of_coin_cancel", buildCardLogKey(cardAdapter.getCard(selectedCardPosition)));
        }
    }

    @Override
    protected void onPaused() {
        super.onPaused();
        // Clearing the pending position keeps a download that finishes while the fragment is
        // paused from using a card automatically.
        isRequesting = false;
        pendingCardPosition = -1;
        unregisterObserver();
    }

    @Override
    protected void onTearDown() {
        super.onTearDown();
        // Unregisters again and removes the download listener added in bindViews. When bindViews
        // was skipped, updateListener is null here.
        unregisterObserver();
        ModuleManager.removeDownloadListener(updateListener);
    }

    /**
     * One listener shared by every use-card dialog. Its only job is to clear isDialogShowing.
     */
    private DialogInterface.OnDismissListener dismissListener = dialog -> onDialogDismissed(dialog);

    private void onDialogDismissed(DialogInterface dialog) {
        isDialogShowing = false;
    }
}
