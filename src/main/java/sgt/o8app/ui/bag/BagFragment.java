/*
 * Shows the bag page: four tabs hosted in a CustomFragmentTabHost, a coin balance, an auto-mode
 * banner, and a button that opens all boxes. onCreateView builds and caches the root view once.
 * onResumed then selects the tab, refreshes the auto-mode banner, registers a broadcast receiver
 * and, behind the MobileBackPack flag, requests the backpack list. Broadcasts, tab clicks and
 * backpack responses all meet in updateTabHints, which shows or hides the campaign hint dot from
 * OpPageManager's enabled flag. onTearDown unregisters the receiver.
 */
package sgt.o8app.ui.bag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import app.base.BaseFragment;
import app.treasure.VirtualTreasureFragment;
import app.response.BackPackListResponse;
import data.SetBackPackTimeResponse;
import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.FlagManager;
import sgt.o8app.main.OpPageManager;
import sgt.o8app.ui.MainActivityBase;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.common.ActivityDialog;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.common.CustomFragmentTabHost;
import sgt.o8app.ui.common.ViewScaler;
import sgt.o8app.ui.game.GameActivity;
import sgt.o8app.ui.game.GameWebViewActivity;
import sgt.o8app.ui.game.H5GameWebViewActivity;
import sgt.utils.website.model.BagItem;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.GetBackPackRequest;
import sgt.utils.website.request.SetBackPackTimeRequest;

public class BagFragment extends BaseFragment {
    /**
     * The ordinals double as tab-host indexes and as indexes into tabViews, because setupTabs adds
     * the tabs in this order.
     */
    public enum Tab {
        BOX,
        CARD,
        GIFT,
        CAMPAIGN
    }

    private View rootView = null;
    private CustomFragmentTabHost tabHost = null;
    private Tab[] tabs = null;
    /**
     * Set when the cached view is handed out again, so the next onResumed goes back to the BOX tab
     * unless a sub-page was requested.
     */
    private boolean needsTabReset = false;
    private ArrayList<View> tabViews = null;
    /**
     * Guards against registering updateReceiver twice across resumes, and against unregistering it
     * when it was never registered.
     */
    private boolean receiverRegistered = false;

    private RelativeLayout autoModeBox = null;
    private TextView scoreText = null;
    private TextView autoModeStatusText = null;
    private TextView autoModeCoinText = null;
    private LinearLayout autoModeHint = null;
    private ImageView coinIcon = null;
    private TextView leftText = null;
    private LinearLayout pointBackground = null;
    private ActivityDialog activityDialog = null;

    private TextView coinText = null;
    private CustomButton openAllButton = null;
    /**
     * Bound to the main Looper, so coinUpdater touches coinText on the UI thread wherever it is
     * posted from.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable coinUpdater = new Runnable() {
        @Override
        public void run() {

            double coinPoint = ModelHelper.getDouble(GlobalModel.UserKeys.COIN_POINT);
            // Two decimals in the default locale, e.g. 1234.5 shows as 1234.50 where the locale
            // uses a dot.
            coinText.setText(String.format(Locale.getDefault(), "%.2f", coinPoint));
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bag;
    }

    private TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            // Every tab change hides the open-all button. The BOX fragment's HasMoreListener is
            // what shows it again.
            openAllButton.setVisibility(View.GONE);

            if(tabId.equals(Tab.CAMPAIGN.toString())){
                // Set Enabled To false;
                OpPageManager.getInstance().setEnabled(false);

                Intent intent = new Intent(AppConstants.BroadcastActions.bagItemHintAction);
                getActivity().sendBroadcast(intent);
            }

        }
    };

    @Override
    public void onPaused() {

    }

    @Override
    public void onReload() {
        // The view fields are null when initViews was skipped because the service was unavailable,
        // so that case is only reported with the member id.
        if (autoModeBox == null || autoModeHint == null) {
            Logger.report("BagFragmentOnNetworkUnavailable", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
        } else {
            autoModeBox.setVisibility(View.GONE);
            autoModeHint.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is created once and reused. When the service is unavailable, initViews
        // does not run and the view fields stay null.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);

            if(!isServiceUnavailable()){

                initViews();
            }
        } else {
            needsTabReset = true;
        }

        // A cached view may still be attached to its previous container, and Android refuses to
        // add a view that already has a parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    protected void onResumed() {
        // An index from the launching intent is matched against the tab ordinals; e.g. 2 selects
        // GIFT. Here needsTabReset is left set for a later resume.
        int subPage = getActivity().getIntent().getIntExtra("sub_page_index", -1);
        if(subPage != -1) {
            for(int i = 0; i < tabs.length; i ++) {
                if(subPage == tabs[i].ordinal()) {
                    tabHost.setCurrentTab(i);
                    break;
                }
            }
        } else if (needsTabReset) {
            tabHost.setCurrentTab((Tab.BOX.ordinal()));
            needsTabReset = false;
        }

        // Auto mode box setting
        if (ModelHelper.getBoolean(GlobalModel.BankFields.AUTO_MODE)) {
            autoModeBox.setVisibility(View.VISIBLE);

            if(ModelHelper.getBoolean(GlobalModel.GameFields.SHOW_AUTO_MODE_HINT)) {
                autoModeHint.setVisibility(View.VISIBLE);
                ModelHelper.setBoolean(GlobalModel.GameFields.SHOW_AUTO_MODE_HINT, false);
            } else {
                autoModeHint.setVisibility(View.GONE);
            }

            // Because of operator precedence this reads (web game open and its close id is not
            // 1295) or an H5 game open. Only that branch sets the status text; otherwise the text
            // set by onLocationSet stays.
            if((GameWebViewActivity.getInstance() != null
                    && GameWebViewActivity.getInstance().getGameIdForClose() != 1295 ||
                    H5GameWebViewActivity.getInstance() != null)) {
                autoModeStatusText.setText(R.string.bank_auto_mode_text_01);
                autoModeCoinText.setVisibility(View.GONE);
                coinIcon.setVisibility(View.GONE);
                scoreText.setVisibility(View.GONE);
                leftText.setVisibility(View.GONE);
                pointBackground.setVisibility(View.GONE);
            } else {
                autoModeCoinText.setVisibility(View.VISIBLE);
                coinIcon.setVisibility(View.VISIBLE);
                scoreText.setVisibility(View.VISIBLE);
                leftText.setVisibility(View.VISIBLE);
                pointBackground.setVisibility(View.VISIBLE);
            }

        } else {
            autoModeBox.setVisibility(View.GONE);
            autoModeHint.setVisibility(View.GONE);
            pointBackground.setVisibility(View.VISIBLE);
        }

        // Receive message from pages.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(AppConstants.BroadcastActions.bagItemHintAction);
            filter.addAction(AppConstants.BroadcastActions.updatePointAction);
            filter.addAction(AppConstants.BroadcastActions.boxItemOpenAction);
            getActivity().registerReceiver(updateReceiver, filter);
            receiverRegistered = true;
        }

        // Re-attached on every resume because the BOX child fragment may not exist yet, or may
        // have been recreated, since the previous resume.
        registerBoxListener();
        updateTabHints();

        // Send GetBackPack request
        if(FlagManager.isEnabled("MobileBackPack")) {
            new GetBackPackRequest(backPackListener).send();
        }
    }

    @Override
    public void onTearDown() {
        if (receiverRegistered) {
            receiverRegistered = false;
            getActivity().unregisterReceiver(updateReceiver);
        }
    }

    private void initViews() {
        autoModeBox = (RelativeLayout) rootView.findViewById(R.id.bag_rl_autoModeBox);
        scoreText = (TextView) rootView.findViewById(R.id.bag_tv_score);
        autoModeStatusText = (TextView) rootView.findViewById(R.id.bag_tv_autoModeStatus);
        autoModeCoinText = (TextView) rootView.findViewById(R.id.bag_tv_autoModeCoin);
        autoModeHint = (LinearLayout) rootView.findViewById(R.id.bag_ll_autoModeHint);
        coinText = (TextView) rootView.findViewById(R.id.bag_tv_coin);
        openAllButton = (CustomButton) rootView.findViewById(R.id.bag_btn_openAll);
        coinIcon = (ImageView) rootView.findViewById(R.id.bag_iv_coin);
        leftText = (TextView) rootView.findViewById(R.id.bag_tv_left_text);
        pointBackground = (LinearLayout) rootView.findViewById(R.id.bag_frame_point_background);

        openAllButton.setOnClickListener(clickListener);
        autoModeBox.setOnClickListener(clickListener);

        // Tabs
        tabs = new Tab[] {Tab.BOX, Tab.CARD, Tab.GIFT, Tab.CAMPAIGN};
        tabHost = (CustomFragmentTabHost) rootView.findViewById(android.R.id.tabhost);
        tabHost.setup(getContext(), getChildFragmentManager(), R.id.bag_fl_views);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabHost.getLayoutParams();
        // The host is sized to fit all tabs, e.g. a 100 px tab width × 4 tabs × scale 1.5 = 600
        // px, truncated to an int.
        double width = getResources().getDimension(R.dimen.new_bank_tab_width) * tabs.length;
        width = width * ScreenScale.getScale();
        params.width = (int) width;
        tabHost.setLayoutParams(params);

        setupTabs();
        handler.post(coinUpdater);

        // Game scene
        if (ModelHelper.getBoolean(GlobalModel.BankFields.AUTO_MODE)) {
            String coin = ModelHelper.getString(GlobalModel.BankFields.AUTO_MODE_MESSAGE);
            String score = ModelHelper.getString(GlobalModel.BankFields.AUTO_MODE_SCORE);
            // The stored coin and score strings must be numeric, or Double.parseDouble throws
            // NumberFormatException.
            onLocationSet(coin, Double.parseDouble(ModelHelper.getString(GlobalModel.BankFields.AUTO_MODE_COIN)), Double.parseDouble(score));
        }
    }

    /**
     * Each tab gets an indicator view, a spec tagged with the enum name and a fragment class. The
     * default click handling of its widget child is replaced by a TabClickListener, so switching
     * tabs goes through that listener's checks.
     */
    private void setupTabs() {
        tabViews = new ArrayList<>();

        for (int i = 0; i < tabs.length; ++i) {
            View view = createTabView(tabs[i]);
            TabHost.TabSpec spec = tabHost.newTabSpec(tabs[i].toString())
                    .setIndicator(view);

            switch(tabs[i]) {
                case BOX:
                    tabHost.addTab(spec, BoxFragment.class, null);
                    // The child at ordinal exists at this point because tabs are added in ordinal
                    // order.
                    tabHost.getTabWidget()
                            .getChildAt(Tab.BOX.ordinal())
                            .setOnClickListener(new TabClickListener(Tab.BOX.ordinal()));
                    break;
                case CARD:
                    tabHost.addTab(spec, VirtualTreasureFragment.class, null);
                    tabHost.getTabWidget()
                            .getChildAt(Tab.CARD.ordinal())
                            .setOnClickListener(new TabClickListener(Tab.CARD.ordinal()));
                    break;
                case GIFT:
                    tabHost.addTab(spec, GiftFragment.class, null);
                    tabHost.getTabWidget()
                            .getChildAt(Tab.GIFT.ordinal())
                            .setOnClickListener(new TabClickListener(Tab.GIFT.ordinal()));
                    break;
                case CAMPAIGN:
                    tabHost.addTab(spec, OperationWebFragment.class, null);
                    tabHost.getTabWidget()
                            .getChildAt(Tab.CAMPAIGN.ordinal())
                            .setOnClickListener(new TabClickListener(Tab.CAMPAIGN.ordinal()));
                    break;
            }

            tabViews.add(view);
        }

        // BOX is selected before the change listener is attached, so the first selection fires no
        // campaign logic and does not hide the open-all button.
        tabHost.setCurrentTab(Tab.BOX.ordinal());
        tabHost.setOnTabChangedListener(tabChangeListener);
        updateTabHints();
    }

    private View createTabView(Tab tab) {
        // The view is inflated without a parent and scaled by the screen factor before its
        // background and text color are set.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.common_bag_tab_item, null);
        ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
        TextView textView = (TextView) view.findViewById(R.id.bagTitle_tv_tab);
        RelativeLayout rlBackground = (RelativeLayout) view.findViewById(R.id.bagTitle_rl_background);
        rlBackground.setBackgroundResource(R.drawable.bank_selector_tab_item_blue);

        textView.setTextColor(getResources().getColorStateList(R.color.bank_tool_bar_textcolor));

        switch (tab) {
            case BOX:
                textView.setText(R.string.myTreasure_title);
                break;
            case CARD:
                textView.setText(R.string.myVirtual_title);
                break;
            case GIFT:
                textView.setText(R.string.myGift_title);
                break;
            case CAMPAIGN:
                textView.setText(R.string.opCampaign_title);
                break;
        }

        return view;
    }

    public void selectTab(int tabIndex) {
        tabHost.setCurrentTab(tabIndex);
    }

    /**
     * Ignores clicks while GAME_STATE is 2 and clicks on the tab already shown. Otherwise it logs
     * analytics, records the view time when the MobileBackPack flag is on, and then switches tabs.
     */
    private class TabClickListener implements View.OnClickListener {
        private final int tabIndex;

        public TabClickListener(int tabIndex) {
            super();
            this.tabIndex = tabIndex;
        }

        @Override
        public void onClick(View v) {
            if (ModelHelper.getInt(GlobalModel.GameFields.GAME_STATE) == 2) {
                return;
            }

            if (tabHost.getCurrentTab() != tabIndex) {
                switch (tabIndex) {
                    // Cases 0 to 3 match the BOX, CARD, GIFT and CAMPAIGN ordinals.
                    case 0:
                        FirebaseAnalyticsHelper.logEvent("寶箱", "BagPage_BOX");
                        showMessage("bag_box_page");
                        FirebaseAnalyticsHelper.logEventSimple(BagFragment.this.getClass().getName(), "Bag_Click_BoxTab");
                        break;

                    case 1:
                        FirebaseAnalyticsHelper.logEvent("虛寶", "BagPage_CARD");
                        showMessage("bag_gamecard_page");
                        FirebaseAnalyticsHelper.logEventSimple(BagFragment.this.getClass().getName(), "Bag_Click_GameCardTab");
                        break;

                    case 2:
                        FirebaseAnalyticsHelper.logEvent("禮物", "BagPage_GIFT");
                        showMessage("bag_gift_page");
                        FirebaseAnalyticsHelper.logEventSimple(BagFragment.this.getClass().getName(), "Bag_Click_GiftTab");
                        break;
                    case 3:
                        FirebaseAnalyticsHelper.logEvent("營運道具", "BagPage_CAMPAIGN");
                        showMessage("bag_other_page");
                        FirebaseAnalyticsHelper.logEventSimple(BagFragment.this.getClass().getName(), "Bag_Click_OtherTab");
                        break;
                }
                if(FlagManager.isEnabled("MobileBackPack")) {
                    new SetBackPackTimeRequest(setBackPackTimeListener).send();
                }

                tabHost.setCurrentTab(tabIndex);
            }
        }
    }

    /**
     * Acts only when GAME_STATE is 0 and the click is not too fast after the previous one.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!canOpenBox()) {
                return;
            }

            if(ClickGuard.isFastClick()) {
                return;
            }

            switch (v.getId()) {
                case R.id.bag_btn_openAll:
                    try{
                        // Finds BoxFragment under the BAG fragment's child manager. A failed
                        // lookup or cast is caught below and printed.
                        BoxFragment boxFragment = (BoxFragment) getActivity()
                                .getSupportFragmentManager()
                                .findFragmentByTag(NewMainActivity.Tab.BAG.toString())
                                .getChildFragmentManager()
                                .findFragmentByTag(Tab.BOX.toString());
                        // While any game activity instance exists, the box fragment shows a plain
                        // notice instead of the open-all confirmation.
                        if (GameActivity.getGameActivity() != null
                                || GameWebViewActivity.getInstance() != null
                                || H5GameWebViewActivity.getInstance() != null) {
                            boxFragment.showDialog(getString(R.string.giftRecord_text_hin6), null, BoxFragment.DialogType.NORMAL);
                        } else {
                            boxFragment.showDialog(getString(R.string.treasureMessage_msg_open_hint), null, BoxFragment.DialogType.OPEN_BAG_HINT);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case R.id.bag_rl_autoModeBox:
                    ((NewMainActivity) getActivity()).backToGame();
                    break;
            }
        }
    };

    /**
     * Handles the hint, point and box-open actions. It returns early if detached, and while
     * GAME_STATE is nonzero it only closes the progress indicator.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivityBase activity = (NewMainActivity) getActivity();
            if(activity == null){
                Logger.warn("ChatLobbyFragment receive broadcast when NewMainActivity has been destroyed.");
                return;
            }

            // While a game is in progress, the progress indicator is closed (as BoxFragment does)
            // and the action itself is dropped.
            if(ModelHelper.getInt(GlobalModel.GameFields.GAME_STATE) != 0){
                activity.dismissProgress();
                return;
            }

            String action = intent.getAction();

            if (action.equals(AppConstants.BroadcastActions.bagItemHintAction)) {
                updateTabHints();
            } else if (action.equals(AppConstants.BroadcastActions.updatePointAction)) {
                handler.post(coinUpdater);
            } else if(action.equals(AppConstants.BroadcastActions.boxItemOpenAction)) {
                // A box being opened records the backpack time. On success, that clears the
                // campaign flag and re-broadcasts the hint action.
                new SetBackPackTimeRequest(setBackPackTimeListener).send();
            }
        }
    };


    private ActivityDialog.ActivityListener activityDialogListener = new ActivityDialog.ActivityListener() {
        @Override
        public void onCloseClicked() {
            activityDialog.dismiss();
            activityDialog = null;
            if(tabHost.getCurrentTab() == Tab.BOX.ordinal()) {
                Intent intent = new Intent(AppConstants.BroadcastActions.boxItemUpdateAction);
                getActivity().sendBroadcast(intent);
            }
        }

        @Override
        public void onCheckClicked() {

        }

        @Override
        public void onTabSelected(int tabIndex) {
            selectTab(tabIndex);
        }

        @Override
        public void onPicClicked() {

        }
    };

    /**
     * Any visible dialog is dismissed first, so at most one new-items dialog is tracked in
     * activityDialog.
     */
    private void showActivityDialog(int titleId, List<BagItem> newGetList) {
        dismissDialog();

        activityDialog = new ActivityDialog(getContext(),
                ActivityDialog.Style.NEW_DETAIL,
                ScreenScale.getScale());
        activityDialog.showNewDetailList(getFragmentManager(), newGetList);

        showDialogTitle(titleId);
    }

    private void showDialogTitle(int titleId) {
        activityDialog.setTitle(titleId);
        activityDialog.setListener(activityDialogListener);
        activityDialog.show();
    }

    private boolean canOpenBox() {
        return ModelHelper.getInt(GlobalModel.GameFields.GAME_STATE) == 0;
    }


    /**
     * Expects this fragment to be registered under the BAG tag in the activity's fragment manager.
     * The BOX child may be missing, in which case no listener is set.
     */
    private void registerBoxListener() {
        BoxFragment boxFragment = (BoxFragment) getActivity()
                .getSupportFragmentManager()
                .findFragmentByTag(NewMainActivity.Tab.BAG.toString())
                .getChildFragmentManager()
                .findFragmentByTag(Tab.BOX.toString());

        if (boxFragment != null) {
            boxFragment.setListener(new BoxFragment.HasMoreListener() {
                @Override
                public void onHasMoreChanged(boolean hasMore) {

                    // The open-all button shows only when BOX is the current tab and more boxes
                    // remain.
                    openAllButton.setVisibility(tabHost.getCurrentTab() == Tab.BOX.ordinal() && hasMore? View.VISIBLE: View.GONE);
                }
            });
        }
    }

    // Bank Game scene
    @Override
    public void onLocationSet(String message, double coinPoint, double score) {
        if (autoModeHint == null) return;

        autoModeStatusText.setText(message);
        scoreText.setText(String.format("%.0f", score));
        autoModeCoinText.setText(String.format("%.2f", coinPoint));
    }

    /**
     * Needs tabViews filled by setupTabs. Of the four indicators, only the campaign dot's
     * visibility is set here, following OpPageManager's enabled flag.
     */
    private void updateTabHints() {
        ImageView boxHint = (ImageView) tabViews.get(Tab.BOX.ordinal()).findViewById(R.id.bagTitle_tv_hint);
        ImageView virtualHint = (ImageView) tabViews.get(Tab.CARD.ordinal()).findViewById(R.id.bagTitle_tv_hint);
        ImageView giftHint = (ImageView) tabViews.get(Tab.GIFT.ordinal()).findViewById(R.id.bagTitle_tv_hint);
        ImageView opHint = (ImageView) tabViews.get(Tab.CAMPAIGN.ordinal()).findViewById(R.id.bagTitle_tv_hint);

        opHint.setVisibility(OpPageManager.getInstance().getEnabled() ? View.VISIBLE : View.GONE);
    }

    private void dismissDialog() {
        // A dialog that exists but is not showing is left in place and keeps its reference.
        if(activityDialog != null && activityDialog.isShowing()) {
            activityDialog.dismiss();
            activityDialog = null;
        }
    }


    private GetBackPackRequest.GetBackPackCallback backPackListener = new GetBackPackRequest.GetBackPackCallback() {
        @Override
        public void onSuccess(BackPackListResponse.Data data) {
            if(getActivity() == null) {
                return;
            }
            // A status of 1 with at least one new item shows the new-items dialog and records the
            // view time. Otherwise, it refreshes the box tab if it is current and refreshes the
            // tab hints.
            if(data.status == 1 && data.newItems.size() > 0) {
                showActivityDialog(R.string.activityDialog_title_newGet, data.newItems);

                new SetBackPackTimeRequest(setBackPackTimeListener).send();
            } else {
                if(tabHost.getCurrentTab() == Tab.BOX.ordinal()) {
                    Intent intent = new Intent(AppConstants.BroadcastActions.boxItemUpdateAction);
                    getActivity().sendBroadcast(intent);
                }

                Intent intent = new Intent(AppConstants.BroadcastActions.bagItemHintAction);
                getActivity().sendBroadcast(intent);
            }
        }

        @Override
        public void onError(String message) {
            Logger.error("GetBackPackRequest response Error:\n" + message);
        }
    };

    SetBackPackTimeRequest.SetBackPackTimeListener setBackPackTimeListener = new SetBackPackTimeRequest.SetBackPackTimeListener() {
        @Override
        public void onSuccess(SetBackPackTimeResponse.Result data) {
            // A recorded time clears the campaign flag, and the hint broadcast that follows hides
            // the campaign dot.
            OpPageManager.getInstance().setEnabled(false);
            Intent intent = new Intent(AppConstants.BroadcastActions.bagItemHintAction);
            getActivity().sendBroadcast(intent);
        }

        @Override
        public void onError(String message) {
            Logger.error("SetBackPackTimeRequest response Error:\n" + message);
        }
    };


}
