/*
 * Hosts the bank screen as a set of tabs, each backed by its own child fragment, above a header
 * that shows the member's point balance or an auto-mode status box. initViews builds the tab row
 * in the fixed order held by tabs and selects the top-up tab. onResumed then applies any tab
 * requested through the activity intent, registers the point-update receiver and sends the
 * subscription and restricted-purchase requests. Their callbacks show or hide the matching tabs.
 * The view tree is built once and reused across onCreateView calls, and tab selection state is
 * cleared again in onPaused.
 */
package sgt.o8app.ui.bank;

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

import androidx.fragment.app.Fragment;

import app.base.BaseFragment;
import app.payment.PassbookFragment;
import app.payment.PaymentListManager;
import app.payment.ProductPackageFragment;
import app.payment.SerialNumberFragment;
import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import api.SubscriptionApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.ConfigSource;
import sgt.o8app.main.GameIconMapping;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.bank.sub.SubscriptionFragment;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.common.CustomFragmentTabHost;
import sgt.o8app.ui.common.ViewScaler;
import sgt.o8app.ui.common.WebViewActivity;
import sgt.o8app.ui.game.GameWebViewActivity;
import sgt.o8app.ui.game.H5GameWebViewActivity;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.GetPurchaseRestrictedAreaConfigRequest;
import sgt.utils.website.request.PaymentEnableRequest;
import sgt.utils.website.request.SubscriptionListRequest;

import websitedata.PaymentEnableData;

public class NewBankFragment extends BaseFragment {

    /**
     * Constants name the tabs. setupTabs uses each constant's name as the child fragment tag, and
     * onResumed compares the intent's sub_page_index against the ordinal.
     */
    public enum Tab {
        TOP_UP,
        XIAN_LIANG,
        SUBSCRIPTION,
        PRODUCT_PACKAGE,
        SERIAL_NUMBER,
        TRANSFER,
        PASSBOOK,
    }

    private View rootView = null;
    private CustomFragmentTabHost tabHost = null;
    /**
     * Set when onCreateView returns an already built view, so the next onResumed with no requested
     * tab goes back to the top-up tab.
     */
    private boolean resetTabOnResume = false;
    private ArrayList<View> tabViews = null;
    /**
     * Guards against registering modeChangeReceiver twice and against unregistering it when it was
     * never registered.
     */
    private boolean receiverRegistered = false;
    /**
     * Display order of the tabs. It matches the enum's declaration order, so an array index equals
     * the constant's ordinal; setupTabs and onResumed pass ordinals to setCurrentTab and rely on
     * this.
     */
    private Tab[] tabs = null;
    private LinearLayout pointBackgroundFrame = null;
    private TextView coinText = null;
    private CustomButton infoButton = null;
    private CustomButton bagInfoButton = null;
    private RelativeLayout autoModeBox = null;
    private TextView scoreText = null;
    private TextView autoModeStatusText = null;
    private TextView autoModeCoinText = null;
    private ImageView coinIcon = null;
    private LinearLayout autoModeHintLayout = null;
    private TextView leftText = null;
    /**
     * Bound to the main looper, so posted runnables touch views on the UI thread even when they
     * come from the broadcast receiver.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reported through isTopUpTabSelected. It is set when the top-up tab is chosen and cleared in
     * onPaused.
     */
    private boolean topUpTabSelected = false;
    private boolean showBagIntro = true;
    /**
     * Set for the limited-purchase or package tabs, and by the reset path in onResumed. It is
     * cleared in onPaused.
     */
    private boolean purchaseTabSelected = false;

    private TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            // The TabHost index is also the index into tabs, because setupTabs adds one tab per
            // array entry in array order.
            int tabIndex = tabHost.getCurrentTab();
            // Hidden on every tab change; only setBagInfoVisibility shows it again.
            bagInfoButton.setVisibility(View.GONE);
            // Analytics stays silent only while the transfer tab is shown and resumes on any other
            // tab.
            FirebaseAnalyticsHelper.isSilent = tabs[tabIndex] == Tab.TRANSFER;

            switch (tabs[tabIndex]) {
                case TRANSFER:
                    infoButton.setVisibility(View.VISIBLE);
                    infoButton.setText(R.string.transfer_info);
                    FirebaseAnalyticsHelper.logEventSimple("sgt.o8app.ui.bank.NewBankFragment", "Bank_Click_TransferTab");
                    break;
                case PASSBOOK:
                    infoButton.setVisibility(View.GONE);
                    showMessage("transfer_point_record_page");
                    FirebaseAnalyticsHelper.logEventSimple("sgt.o8app.ui.bank.NewBankFragment", "Transfer_Click_PassbookTab");
                    break;
                // The serial-number and subscription cases leave infoButton as the previous tab
                // set it.
                case SERIAL_NUMBER:
                    FirebaseAnalyticsHelper.logEventSimple("sgt.o8app.ui.bank.NewBankFragment", "Bank_Click_PointBuySNTab");
                    break;
                case TOP_UP:
                    topUpTabSelected = true;
                    infoButton.setVisibility(View.VISIBLE);
                    infoButton.setText(R.string.settings_online_store_teaching);
                    FirebaseAnalyticsHelper.logEventSimple("sgt.o8app.ui.bank.NewBankFragment", "Bank_Click_BankTab");
                    break;
                case SUBSCRIPTION:
                    FirebaseAnalyticsHelper.logEventSimple("sgt.o8app.ui.bank.NewBankFragment", "Bank_Click_SubscribeTab");
                    break;
                case XIAN_LIANG:
                    purchaseTabSelected = true;
                    infoButton.setVisibility(View.GONE);
                    FirebaseAnalyticsHelper.logEventSimple("sgt.o8app.ui.bank.NewBankFragment", "Bank_Click_PurchaseLimitTab");
                    break;
                case PRODUCT_PACKAGE:
                    purchaseTabSelected = true;
                    infoButton.setVisibility(View.GONE);
                    FirebaseAnalyticsHelper.logEventSimple("sgt.o8app.ui.bank.NewBankFragment", "Bank_Click_PackageBuyTab");
                    break;
                default:
                    infoButton.setVisibility(View.GONE);
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Rapid repeated taps are dropped before any branch runs, so one tap opens at most one
            // activity.
            if (ClickGuard.isFastClick()) {
                return;
            }

            if (v.getId() == R.id.bank_rl_autoModeBox) {
                ((NewMainActivity) getActivity()).backToGame();
                ((NewMainActivity) getActivity()).setToolBarVisible(true);
            } else if (v.getId() == R.id.bank_btn_info) {

                // The info button's target depends on the current tab. Only the top-up and
                // transfer tabs open a page; on other tabs the click does nothing.
                int tabIndex = tabHost.getCurrentTab();

                switch (tabs[tabIndex]) {
                    case TOP_UP:
                        // ConfigSource supplies the page address, and the second argument is used
                        // when no configured value exists.
                        String TopUpInfoUrl = ConfigSource.getString("static_url_store_teaching",
                                "https://static.portal.example/mobile/Storeteaching/teachingindex.html");
                        Intent TopUpIntent = new Intent(getActivity(), WebViewActivity.class);
                        TopUpIntent.putExtra("title", getString(R.string.settings_online_store_teaching));
                        TopUpIntent.putExtra("url", TopUpInfoUrl);
                        getActivity().startActivity(TopUpIntent);
                        break;

                    case TRANSFER:
                        String TransferInfoUrl = ConfigSource.getString("static_url_transfer_info",
                                "https://static.portal.example/mobile/Views/Teaching/GP/Transfer.html");
                        Intent TransferIntent = new Intent(getActivity(), WebViewActivity.class);
                        TransferIntent.putExtra("title", getString(R.string.transfer_info));
                        TransferIntent.putExtra("url", TransferInfoUrl);
                        getActivity().startActivity(TransferIntent);
                        break;
                }
            } else if (v.getId() == R.id.bank_btn_bag_info) {
                FirebaseAnalyticsHelper.logEventSimple(getClass().getName(), "gift_guide_button_click_success");
                // The intro page address is the website base from getUrl(0), a fixed path and the
                // product name taken from the global model.
                String webUrl = WebsiteFacade.getInstance().getUrl(0) + "/Mvc/DynamicPages/MobileApp/Bank/LuckyBagIntro?Platform=Android&ProductName=" + ModelHelper.getString(GlobalModel.Website.PRODUCT_NAME);

                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("title", getString(R.string.top_bar_bank_mystery_grab_bag_description));
                intent.putExtra("url", webUrl);

                getActivity().startActivity(intent);
            }
        }
    };

    private Runnable updateCoinRunnable = new Runnable() {

        @Override
        public void run() {
            // Reads the member's point balance from the shared model and shows it with two
            // decimals in the device locale, e.g. 1234.5 becomes "1234.50".
            double point = ModelHelper.getDouble(GlobalModel.MemberFields.POINT);
            coinText.setText(String.format(Locale.getDefault(),"%.2f", point));
        }
    };

    private PaymentEnableRequest.PaymentEnableListener paymentEnableCallback = new PaymentEnableRequest.PaymentEnableListener() {
        @Override
        public void onPaymentEnableError(String message) {
            Logger.error("PaymentEnableRequest response Error:\n" + message);
        }

        @Override
        public void onPaymentEnableSuccess(PaymentEnableData.Result paymentList) {
            // Stores the enabled payment list in PaymentListManager, where the payment child
            // fragments can read it; errors are only logged.
            PaymentListManager.setPaymentList(paymentList.paymentList);
        }
    };


    private BroadcastReceiver modeChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // getActivity returns null once the fragment is detached, so the broadcast is ignored
            // in that case.
            NewMainActivity mainActivity = (NewMainActivity) getActivity();

            if (mainActivity == null) {
                Logger.warn("ChatLobbyFragment receive broadcast when NewMainActivity has been destroyed.");
                return;
            }

            // A non-zero abnormal state hands control to the activity and skips the point refresh,
            // whatever the broadcast action.
            if (ModelHelper.getInt(GlobalModel.GameFields.ABNORMAL_STATE) != 0) {
                mainActivity.handleAbnormalState();
                return;
            }

            if (intent.getAction().equals(AppConstants.BroadcastActions.updatePointAction)) {
                // Posted through mainHandler rather than run directly, so coinText is updated on
                // the UI thread.
                mainHandler.post(updateCoinRunnable);
            }
        }
    };
    /**
     * Handles the restricted-purchase config. The result is ignored unless IsApply is 1; then
     * IsShow shows (1) or hides the limited-purchase tab.
     */
    GetPurchaseRestrictedAreaConfigRequest.GetPurchaseRestrictedAreaConfigListener purchaseRestrictedCallback = new GetPurchaseRestrictedAreaConfigRequest.GetPurchaseRestrictedAreaConfigListener() {

        @Override
        public void onSuccess(int IsApply, int IsShow, String Url) {
            if (IsApply == 1) {

                // The tab widget's child index is looked up from the tabs array, so it stays
                // correct if the array order changes.
                View xlTab = tabHost.getTabWidget().getChildAt(Arrays.asList(tabs).indexOf(Tab.XIAN_LIANG));
                xlTab.setVisibility(IsShow == 1 ? View.VISIBLE : View.GONE);

                // A non-empty Url gets ClickGuard's parameters and a platform suffix appended. It
                // is passed to child fragments as a fragment result under "requestKey" /
                // "bundleKey", which a child listening on getChildFragmentManager picks up.
                if (!Url.isEmpty()) {
                    String resultUrl = Url + ClickGuard.buildUrlParams(1) +
                            "&platform=android";
                    Bundle bundle = new Bundle();
                    bundle.putString("bundleKey", resultUrl);
                    getChildFragmentManager().setFragmentResult("requestKey", bundle);
                }
            }
        }

        @Override
        public void onError(String message) {
            Logger.warn("receive GetPurchaseRestrictedAreaConfigRequest error:\n" + message);
        }
    };
    SubscriptionListRequest.SubscriptionListListener subscriptionCallback = new SubscriptionListRequest.SubscriptionListListener() {
        @Override
        public void onSuccess(SubscriptionApi.InfoResponse response) {
            // The subscription tab is shown only when both server flags are true; setupTabs hides
            // it until this answer arrives.
            setSubscriptionTabVisible(response.data.rewardSubscribeDisplay && response.data.subscribeTabEnabled);

            Logger.info("GetSubscriptionRequest", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) +
                    " rewardSubscribeDisplay:" + response.data.rewardSubscribeDisplay + " isMemberSubscribing:" + response.data +
                    " APP_VERSION:1");
        }

        @Override
        public void onError(String message) {
            Logger.warn("receive GetSubscriptionRequest error:\n" + message);
        }
    };

    /**
     * Inflates one tab indicator and scales it to the screen. The top-up tab gets the red
     * background with orange text; every other tab gets the blue background and the default text
     * colours.
     */
    private View createTabView(Tab tab) {
        View tabView = LayoutInflater.from(getContext()).inflate(R.layout.common_bank_tab_item, null);
        ViewScaler.scaleViewHierarchy(tabView, ScreenScale.getScale());
        TextView title = (TextView) tabView.findViewById(R.id.toolBarItem_tv_tab);
        RelativeLayout base = (RelativeLayout) tabView.findViewById(R.id.bankToolBarItem_rl_background);
        title.setTextColor(getResources().getColorStateList(R.color.bank_tool_bar_textcolor));

        switch (tab) {
            case SUBSCRIPTION:
                title.setText(R.string.bank_txt_sub);
                base.setBackgroundResource(R.drawable.bank_selector_tab_item_blue);
                break;

            case TOP_UP:
                title.setText(R.string.bank_btn_top_up);
                base.setBackgroundResource(R.drawable.bank_selector_tab_item_red);
                title.setTextColor(getResources().getColorStateList(R.color.bank_tool_bar_textcolor_orange));
                break;

            case XIAN_LIANG:
                title.setText(R.string.bank_btn_xian_liang);
                base.setBackgroundResource(R.drawable.bank_selector_tab_item_blue);
                break;
            case PRODUCT_PACKAGE:
                title.setText(R.string.bank_btn_product_package);
                base.setBackgroundResource(R.drawable.bank_selector_tab_item_blue);
                break;
            case SERIAL_NUMBER:
                title.setText(R.string.bank_btn_serial_number);
                base.setBackgroundResource(R.drawable.bank_selector_tab_item_blue);
                break;

            case TRANSFER:
                title.setText(R.string.bank_btn_transfer);
                base.setBackgroundResource(R.drawable.bank_selector_tab_item_blue);
                break;

            case PASSBOOK:
                title.setText(R.string.myFile_myBankBook);
                base.setBackgroundResource(R.drawable.bank_selector_tab_item_blue);
                break;

            default:
                break;
        }

        return tabView;
    }

    /**
     * Adds one tab per entry in tabs, tagged with the constant's name. getCurrentFragment and
     * onActivityResult find children by that tag.
     */
    private void setupTabs() {
        tabViews = new ArrayList<View>();
        for (int i = 0; i < tabs.length; i++) {
            View tabView = createTabView(tabs[i]);
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabs[i].toString()).setIndicator(tabView);

            switch (tabs[i]) {
                case SUBSCRIPTION:
                    tabHost.addTab(tabSpec, SubscriptionFragment.class, null);
                    break;

                case TOP_UP:
                    // TopUpFragment here is the class in this package; the limited-purchase tab
                    // below uses the separate app.payment.TopUpFragment.
                    tabHost.addTab(tabSpec, TopUpFragment.class, null);
                    break;

                case XIAN_LIANG:
                    tabHost.addTab(tabSpec, app.payment.TopUpFragment.class, null);
                    break;

                case PRODUCT_PACKAGE:
                    tabHost.addTab(tabSpec, ProductPackageFragment.class, null);
                    break;

                case SERIAL_NUMBER:
                    tabHost.addTab(tabSpec, SerialNumberFragment.class, null);
                    break;

                case TRANSFER:
                    tabHost.addTab(tabSpec, TransferLobbyFragment.class, null);
                    break;

                case PASSBOOK:
                    tabHost.addTab(tabSpec, PassbookFragment.class, null);
                    break;

                default:
                    break;
            }

            tabViews.add(tabView);
        }

        // Selects the first tab, since TOP_UP's ordinal is 0 and it is first in tabs. The change
        // listener is attached only afterwards, so this first selection fires no analytics and
        // sets no flags.
        tabHost.setCurrentTab(Tab.TOP_UP.ordinal());
        tabHost.setOnTabChangedListener(tabChangeListener);

        // Hidden until subscriptionCallback reports that both subscription flags are on.
        setSubscriptionTabVisible(false);
    }

    /**
     * Runs once, from onCreateView, when the fragment's view is first built.
     */
    private void initViews() {
        autoModeBox = (RelativeLayout) rootView.findViewById(R.id.bank_rl_autoModeBox);
        scoreText = (TextView) rootView.findViewById(R.id.bank_tv_score);
        autoModeStatusText = (TextView) rootView.findViewById(R.id.bank_tv_autoModeStatus);
        autoModeCoinText = (TextView) rootView.findViewById(R.id.bank_tv_autoModeCoin);
        autoModeHintLayout = (LinearLayout) rootView.findViewById(R.id.bank_ll_autoModeHint);
        coinIcon = (ImageView) rootView.findViewById(R.id.bank_iv_coin);
        leftText = (TextView) rootView.findViewById(R.id.bank_tv_left_text);
        // The auto-mode box returns the user to the running game through the shared click
        // listener.
        autoModeBox.setOnClickListener(clickListener);


        tabs = new Tab[]{
                Tab.TOP_UP,
                Tab.XIAN_LIANG,
                Tab.SUBSCRIPTION,
                Tab.PRODUCT_PACKAGE,
                Tab.SERIAL_NUMBER,
                Tab.TRANSFER,
                Tab.PASSBOOK
        };

        tabHost = (CustomFragmentTabHost) rootView.findViewById(android.R.id.tabhost);
        // Child fragments are placed in bank_fl_views and managed by this fragment's child
        // fragment manager.
        tabHost.setup(getContext(), getChildFragmentManager(), R.id.bank_fl_views);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabHost.getLayoutParams();
        // The tab row width is the per-tab dimension times the tab count times the screen scale.
        // For example, 7 tabs, 100 px and a scale of 1.5 give 1050 px.
        params.width = (int) (getResources().getDimension(R.dimen.new_bank_tab_width) * tabs.length * ScreenScale.getScale());
        tabHost.setLayoutParams(params);

        // setupTabs runs before infoButton and bagInfoButton are looked up. This works because the
        // tab listener only fires on later tab changes, after those fields are set.
        setupTabs();


        pointBackgroundFrame = (LinearLayout) rootView.findViewById(R.id.bank_frame_point_background);

        coinText = (TextView) rootView.findViewById(R.id.bank_tv_coin);

        infoButton = (CustomButton) rootView.findViewById(R.id.bank_btn_info);

        bagInfoButton = (CustomButton) rootView.findViewById(R.id.bank_btn_bag_info);


        infoButton.setOnClickListener(clickListener);
        bagInfoButton.setOnClickListener(clickListener);


        // Posted rather than run inline, so the balance is filled in on the next main-loop pass.
        mainHandler.post(updateCoinRunnable);

        // Matches the initially selected top-up tab, since the tab listener did not run for that
        // selection.
        infoButton.setVisibility(View.VISIBLE);
        infoButton.setText(R.string.settings_online_store_teaching);

        if (ModelHelper.getBoolean(GlobalModel.BankFields.AUTO_MODE_ENABLED)) {
            String statusText = ModelHelper.getString(GlobalModel.BankFields.AUTO_MODE_STATUS);
            // The score and coin are stored as strings; Double.parseDouble throws if either is
            // null or not a number.
            double score = Double.parseDouble(ModelHelper.getString(GlobalModel.BankFields.AUTO_MODE_SCORE));
            double coin = Double.parseDouble(ModelHelper.getString(GlobalModel.BankFields.AUTO_MODE_COIN));
            onLocationSet(statusText, coin, score);
        }
    }

    /**
     * Returns the child fragment of the selected tab by its tag. Returns null before initViews has
     * run, for example when the service was unavailable at view creation.
     */
    public Fragment getCurrentFragment() {
        // 加入空值檢查確保tabHost和tabs都已初始化
        if (tabs == null || tabHost == null) {
            return null;
        }
        
        return getChildFragmentManager().findFragmentByTag(tabs[tabHost.getCurrentTab()].toString());
    }

    public void setSubscriptionTabVisible(boolean isVisible) {
        // indexOf returns -1 when tabs lacks SUBSCRIPTION, and then nothing is changed.
        int tabIndex = Arrays.asList(tabs).indexOf(Tab.SUBSCRIPTION);
        if (tabIndex != -1) {
            View pkgTab = tabHost.getTabWidget().getChildAt(tabIndex);
            pkgTab.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onSetup() {
        // Asks for the enabled payment list; paymentEnableCallback stores the answer for the
        // payment tabs.
        PaymentEnableRequest paymentEnableRequest = new PaymentEnableRequest(paymentEnableCallback);
        paymentEnableRequest.setParameter(2);
        paymentEnableRequest.send();
    }

    @Override
    public void onTearDown() {
        // The flag is cleared before unregistering, so onResumed registers the receiver again if
        // the fragment returns.
        if (receiverRegistered) {
            receiverRegistered = false;
            getActivity().unregisterReceiver(modeChangeReceiver);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_new_bank;
    }

    @Override
    protected void onPaused() {
        // Replaces the activity's intent with an empty one so a consumed sub_page_index or
        // bag-intro extra is not applied again on the next resume.
        Intent intent = new Intent();
        getActivity().setIntent(intent);
        topUpTabSelected = false;
        purchaseTabSelected = false;
    }

    @Override
    protected void onResumed() {
        // -1 means no tab was requested. The extras come from the intent, which onPaused clears.
        int index = getActivity().getIntent().getIntExtra("sub_page_index", -1);
        showBagIntro = getActivity().getIntent().getBooleanExtra("is_show_bag_intro", true);

        // The toolbar is hidden while a game web view exists, unless its game id is 1295 or
        // GameIconMapping.isType9Group accepts it.
        if (GameWebViewActivity.getInstance() != null) {
            int gameType = GameWebViewActivity.getInstance().getGameId();
            boolean isOPVGame = gameType == 1295;
            boolean isType9Group = GameIconMapping.isType9Group(gameType);
            if (!isOPVGame && !isType9Group) {
                ((NewMainActivity) getActivity()).setToolBarVisible(false);
            }
        }

        // A requested tab takes priority over the reset flag. An index that matches no ordinal in
        // tabs changes nothing and leaves resetTabOnResume unchanged.
        if (index != -1) {
            for (int i = 0; i < tabs.length; i++) {

                if (index == tabs[i].ordinal()) {

                    if (index == Tab.TOP_UP.ordinal()) {
                        topUpTabSelected = true;
                    } else if (index == Tab.PRODUCT_PACKAGE.ordinal() || index == Tab.XIAN_LIANG.ordinal()) {
                        purchaseTabSelected = true;
                    }
                    resetTabOnResume = false;
                    // Uses the array position i, which equals the requested ordinal because tabs
                    // follows enum order.
                    tabHost.setCurrentTab(i);
                    break;
                }
            }
        } else if (resetTabOnResume) {
            topUpTabSelected = true;
            purchaseTabSelected = true;
            tabHost.setCurrentTab(Tab.TOP_UP.ordinal());
            resetTabOnResume = false;
        }

        // Registered on every resume unless already registered; onTearDown is the matching
        // unregister.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(AppConstants.BroadcastActions.updatePointAction);
            getActivity().registerReceiver(modeChangeReceiver, filter);
            receiverRegistered = true;
        }

        if (ModelHelper.getBoolean(GlobalModel.BankFields.AUTO_MODE_ENABLED)) {
            autoModeBox.setVisibility(View.VISIBLE);
            pointBackgroundFrame.setVisibility(View.GONE);

            // The hint is shown once: the model flag is cleared right after it is displayed.
            if (ModelHelper.getBoolean(GlobalModel.GameFields.SHOW_AUTO_MODE_HINT)) {
                autoModeHintLayout.setVisibility(View.VISIBLE);
                ModelHelper.setBoolean(GlobalModel.GameFields.SHOW_AUTO_MODE_HINT, false);
            } else {
                autoModeHintLayout.setVisibility(View.GONE);
            }


            // While a game other than id 1295 runs in GameWebViewActivity, or any H5 game activity
            // exists, the box shows a fixed status and hides the coin, score and side text.
            // Otherwise those views show the values from onLocationSet.
            if ((GameWebViewActivity.getInstance() != null &&
                    GameWebViewActivity.getInstance().getGameId() != 1295) ||
                    H5GameWebViewActivity.getInstance() != null) {
                autoModeStatusText.setText(R.string.bank_auto_mode_text_01);

                autoModeCoinText.setVisibility(View.GONE);
                coinIcon.setVisibility(View.GONE);
                scoreText.setVisibility(View.GONE);
                leftText.setVisibility(View.GONE);
            } else {
                autoModeCoinText.setVisibility(View.VISIBLE);
                coinIcon.setVisibility(View.VISIBLE);
                scoreText.setVisibility(View.VISIBLE);
                leftText.setVisibility(View.VISIBLE);
            }
        } else {
            autoModeBox.setVisibility(View.GONE);
            autoModeHintLayout.setVisibility(View.GONE);
            pointBackgroundFrame.setVisibility(View.VISIBLE);
        }

        // Both requests are sent on every resume, so tab visibility follows the latest server
        // answer.
        SubscriptionListRequest request = new SubscriptionListRequest(subscriptionCallback);
        request.send();

        GetPurchaseRestrictedAreaConfigRequest purchaseRequest = new GetPurchaseRestrictedAreaConfigRequest(purchaseRestrictedCallback);
        purchaseRequest.send();
    }

    @Override
    public void onReload() {
        // Views are null when initViews never ran; only a log line is written then.
        if (autoModeBox == null || autoModeHintLayout == null) {
            Logger.info("NewBankFragmentOnNetworkUnavailable", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
            return;
        }

        autoModeBox.setVisibility(View.GONE);
        autoModeHintLayout.setVisibility(View.GONE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("Bank onActivityResult");
        // Results go only to the top-up child, found by its tag, whichever tab is selected;
        // nothing happens if that child does not exist.
        Fragment currentFragment = getChildFragmentManager().findFragmentByTag(Tab.TOP_UP.toString());
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view tree is built on the first call only. Later calls reuse it and mark
        // resetTabOnResume so the next resume returns to the top-up tab.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            // When the service is unavailable, initViews is skipped and every view field stays
            // null; getCurrentFragment, onReload and onLocationSet check for that.
            if (!isServiceUnavailable()) {
                initViews();
            }
        } else {
            resetTabOnResume = true;
        }

        // A reused view may still be attached to its previous container. It is detached first,
        // because a view with a parent cannot be added to another one.
        ViewGroup viewGroup = (ViewGroup) rootView.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onLocationSet(String locationStateString, double mCoin, double mScore) {
        // Updates are ignored until initViews has looked up the auto-mode views.
        if (autoModeHintLayout == null) {
            return;
        }

        autoModeStatusText.setText(locationStateString);
        // String.format without a Locale uses the default locale. The score has no decimals and
        // the coin has two, e.g. 87.6 shows "88" and 1234.5 shows "1234.50".
        scoreText.setText(String.format("%.0f", mScore));
        autoModeCoinText.setText(String.format("%.2f", mCoin));
    }

    public boolean isPurchaseTabSelected() {
        return purchaseTabSelected;
    }

    public boolean isTopUpTabSelected() {
        return topUpTabSelected;
    }

    /**
     * Reads the bank feature flag straight from the shared game model on each call.
     */
    public boolean isBankFeatureEnabled() {
        return ModelHelper.getBoolean(GlobalModel.GameFields.BANK_FEATURE_ENABLED);
    }

    /**
     * The only way the bag info button becomes visible again, since every tab change hides it.
     */
    protected void setBagInfoVisibility(int visibility) {
        bagInfoButton.setVisibility(visibility);
    }
}
