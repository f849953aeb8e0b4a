/*
 * Hosts three tabs (transfer, transfer center and transfer record) in a CustomFragmentTabHost
 * whose content goes into bank_lobby_fl_view. The root view is built once and kept across
 * onCreateView calls; later calls only set pendingTabReset. The next onResumed then returns to the
 * first tab, unless the activity intent names a tab in "sub_page_index_2". When
 * FirebaseAnalyticsHelper.isSilent is set, each tab change logs an analytics event and calls
 * showMessage with a page name.
 */
package sgt.o8app.ui.bank;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import app.base.BaseFragment;
import app.util.ScreenScale;

import com.sgt.apk.R;

import app.payment.TransferInfoFragment;
import app.payment.TransferRecordFragment;

import java.util.ArrayList;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.ui.common.CustomFragmentTabHost;
import sgt.o8app.ui.common.ViewScaler;

public class TransferLobbyFragment extends BaseFragment {
    /**
     * Declaration order matches the order in which tabs are added, so each ordinal equals its tab
     * index; the tab-change arrays and onResumed rely on this.
     */
    public enum Tab {
        TRANSFER,//轉帳
        CENTER,//轉帳中心
        RECORD//轉帳記錄
    }

    private View rootView = null;
    private CustomFragmentTabHost tabHost = null;
    /**
     * Set when onCreateView hands back the cached root view, and cleared once onResumed has
     * switched back to the first tab.
     */
    private boolean pendingTabReset = false;
    private ArrayList<View> tabViews = null;

    private TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            if(FirebaseAnalyticsHelper.isSilent){
                // Both arrays are indexed by the current tab, so their entries must stay in Tab
                // order; index 2, for example, is the record tab.
                String[] evnetNames = {"Transfer_Click_TransferTab", "Transfer_Click_TransferCenterTab", "Transfer_Click_RecordTab"};
                FirebaseAnalyticsHelper.logEventSimple("sgt.o8app.ui.bank.TransferLobbyFragment", evnetNames[tabHost.getCurrentTab()]);

                String[] messages = {"transfer_page", "transfer_center_page", "transfer_record_page"};
                showMessage(messages[tabHost.getCurrentTab()]);
            }
        }
    };

    //建立標籤指示器
    private View createTabIndicator(TransferLobbyFragment.Tab tab){
        // Each indicator is inflated without a parent and scaled before its background and text
        // colors are set.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.common_chat_item, null);
        ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
        view.setBackgroundResource(R.drawable.bank_selector_tab_btn);
        TextView textView = (TextView)view.findViewById(R.id.toolBarItem_tv_tab);
        textView.setTextColor(getResources().getColorStateList(R.color.bank_tool_bar_textcolor));
        switch (tab){
            case TRANSFER:
                textView.setText(R.string.transfer_laugbe);
                break;
            case CENTER:
                textView.setText(R.string.transfer_center);
                break;
            case RECORD:
                textView.setText(R.string.transfer_record);
                break;
        }
        return view;
    }

    //設定各標籤之內容
    private void setupTabs(){
        tabViews = new ArrayList<>();
        //轉帳
        Tab transferTab = TransferLobbyFragment.Tab.TRANSFER;
        View transferIndicator = createTabIndicator(transferTab);
        // Tab tags are the enum constant names, such as "TRANSFER".
        TabHost.TabSpec transferSec = tabHost.newTabSpec(transferTab.toString()).setIndicator(transferIndicator);
        tabHost.addTab(transferSec, TransferInfoFragment.class, null);
        tabViews.add(transferIndicator);
        //轉帳中心
        Tab infoTab = TransferLobbyFragment.Tab.CENTER;
        View infoIndicator = createTabIndicator(infoTab);
        TabHost.TabSpec infoSpec = tabHost.newTabSpec(infoTab.toString()).setIndicator(infoIndicator);
        tabHost.addTab(infoSpec, TransferCenterFragment.class, null);
        tabViews.add(infoIndicator);
        //轉帳記錄
        Tab recordTab = TransferLobbyFragment.Tab.RECORD;
        View recordIndicator = createTabIndicator(recordTab);
        TabHost.TabSpec recordSpec = tabHost.newTabSpec(recordTab.toString()).setIndicator(recordIndicator);
        tabHost.addTab(recordSpec, TransferRecordFragment.class, null);
        tabViews.add(recordIndicator);

        tabHost.setOnTabChangedListener(tabChangeListener);
    }

    //初始化子元件內容
    private void initTabHost(){
        //初始化TabHost
        tabHost = (CustomFragmentTabHost) rootView.findViewById(android.R.id.tabhost);
        // Runs before setupTabs, so the host already has its context, child fragment manager and
        // content container when the tabs are added.
        tabHost.setup(getContext(), getChildFragmentManager(), R.id.bank_lobby_fl_view);
        //初始化本身內容
        setupTabs();
        tabHost.setCurrentTab(0);
    }

    @Override
    protected void onResumed() {
        if(FirebaseAnalyticsHelper.isTracking){
            showMessage("transfer_page");
            FirebaseAnalyticsHelper.isTracking = false;
        }else if(pendingTabReset && tabHost.getCurrentTab() == Tab.TRANSFER.ordinal() && FirebaseAnalyticsHelper.isSilent){
            showMessage("transfer_page");
        }
        // A tab index from the intent takes priority over the pending reset, and the reset flag
        // stays set in that case.
        int tabIndex = getActivity().getIntent().getIntExtra("sub_page_index_2", -1);
        if(tabIndex != -1){
            tabHost.setCurrentTab(tabIndex);
        }else{
            if(pendingTabReset){
                tabHost.setCurrentTab(Tab.TRANSFER.ordinal());
                pendingTabReset = false;
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_transfer_lobby;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On the first call the base class inflates the layout, and the tab host is built only
        // when isServiceUnavailable() returns false.
        if(rootView == null){
            //初始化並取得根目錄元件
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            if(!isServiceUnavailable()) {
                initTabHost();
            }
        }else{
            pendingTabReset = true;
        }
        // 剔除根目錄元件之母層（因該元件將被重新分配）
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if(parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }
}
