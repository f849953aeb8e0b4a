/*
 * Builds a three-tab member data page: ACCOINT hosts MemberDataAccountFragment, INFO hosts
 * MemberDataInfoFragment and CORRELATE hosts CorrelateAccountFragment. The CORRELATE indicator
 * starts hidden. A CorrelateAccountRequest then decides whether to show it, and when shown, the
 * response's merge level is posted to the child fragments as a fragment result. A tab change
 * listener logs a page name for the selected tab. The root view is cached, and reusing it resets
 * the page to the first tab on the next resume.
 */
package sgt.o8app.ui.member;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.base.BaseFragment;
import app.gamerecord.CorrelateAccountFragment;
import app.gamerecord.MemberDataInfoFragment;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import api.CorrelateAccountResponse;

import java.util.ArrayList;

import sgt.o8app.ui.common.CustomFragmentTabHost;
import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.CorrelateAccountRequest;

public class MemberDataFragment  extends BaseFragment {
    private View rootView = null;
    private CustomFragmentTabHost tabHost = null;
    /**
     * The order must match the addTab order: the ordinals index the pages array, and index 2 in
     * tabViews is CORRELATE.
     */
    public enum Tab { ACCOINT, INFO, CORRELATE }
    private ArrayList<View> tabViews = null;
    private boolean needsTabReset = false;

    private final TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
        public void onTabChanged(String tabId) {
            // Indexed by the current tab, so this array needs one entry per tab, in the enum's
            // order.
            String[] pages = {"account_setting_page", "account_setting_data_page", "account_correlate_page"};
            showMessage(pages[tabHost.getCurrentTab()]);
        }
    };

    private void initTabHost() {
        tabHost = rootView.findViewById(android.R.id.tabhost);
        tabHost.setup(getContext(), getChildFragmentManager(), R.id.member_data_fl_views);
        setupTabs();
    }

    private View createTabView(final Tab tab) {
        View tabView = LayoutInflater.from(getContext()).inflate(R.layout.member_data_tab, null);
        ViewScaler.scaleViewHierarchy(tabView, ScreenScale.getScale());
        tabView.setBackgroundResource(R.drawable.anim_selector_member_btn);

        TextView textView = tabView.findViewById(R.id.member_tab);
        textView.setTextColor(getResources().getColorStateList(R.color.bank_tool_bar_textcolor));
        switch (tab) {
            case ACCOINT:
                textView.setText(getString(R.string.portfolio_account));
                break;
            case INFO:
                textView.setText(getString(R.string.portfolio_player_data));
                break;
            case CORRELATE:
                textView.setText(getString(R.string.portfolio_correlate));
                break;
        }
        return tabView;
    }

    private void setupTabs() {
        tabViews = new ArrayList<>();

        Tab tab = Tab.ACCOINT;
        View tabView = createTabView(tab);
        TabHost.TabSpec spec = tabHost.newTabSpec(tab.toString()).setIndicator(tabView);
        tabHost.addTab(spec, MemberDataAccountFragment.class, null);
        tabViews.add(tabView);

        tab = Tab.INFO;
        tabView = createTabView(tab);
        spec = tabHost.newTabSpec(tab.toString()).setIndicator(tabView);
        tabHost.addTab(spec, MemberDataInfoFragment.class, null);
        tabViews.add(tabView);

        tab = Tab.CORRELATE;
        tabView = createTabView(tab);
        spec = tabHost.newTabSpec(tab.toString()).setIndicator(tabView);
        tabHost.addTab(spec, CorrelateAccountFragment.class, null);
        tabViews.add(tabView);

        // The listener is attached only after all three tabs are added.
        tabHost.setOnTabChangedListener(tabChangeListener);
        tabHost.setCurrentTab(Tab.ACCOINT.ordinal());

        // CORRELATE stays hidden until loadCorrelateTab gets a reply; an error keeps it hidden.
        tabViews.get(2).setVisibility(View.GONE);
        loadCorrelateTab();
    }

    @Override
    protected int getLayoutId() { return R.layout.activity_member_data; }

    @Override
    protected void onResumed() {
        // This check runs before the reset below, so it sees the tab the reused view was left on.
        if (tabHost.getCurrentTab() == Tab.ACCOINT.ordinal())
            showMessage("account_setting_page");

        if (needsTabReset) {
            tabHost.setCurrentTab(Tab.ACCOINT.ordinal());
            needsTabReset = false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            if (!isServiceUnavailable())
                initTabHost();
        } else {
            // Only the reuse path sets the flag; a fresh view already starts on ACCOINT from
            // setupTabs.
            needsTabReset = true;
        }

        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null)
            parent.removeView(rootView);
        return rootView;
    }

    /**
     * On success with show set, the tab is revealed and mergeLevel is posted under "requestKey" as
     * "ShowNewMergeAccount"; with show unset, or on an error, the tab is hidden.
     */
    public void loadCorrelateTab() {
        CorrelateAccountRequest request = new CorrelateAccountRequest(
            new CorrelateAccountRequest.Callback() {
                @Override
                public void onSuccess(CorrelateAccountResponse.Result response) {
                    // The user left the page before the answer came.
                    if (getActivity() == null) return;
                    if (response.show) {
                        tabViews.get(2).setVisibility(View.VISIBLE);

                        Bundle bundle = new Bundle();
                        bundle.putInt("ShowNewMergeAccount", response.mergeLevel);
                        getChildFragmentManager().setFragmentResult("requestKey", bundle);
                    } else {
                        tabViews.get(2).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    // Errors hide the tab and log the member id with the message, so failures can
                    // be traced to an account.
                    tabViews.get(2).setVisibility(View.GONE);
                    Logger.warn("CorrelateAccount", "memberId: " +
                            ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / onError = " + errorMessage);
                }
            }
        );

        request.send();
    }
}
