/*
 * Builds a two-tab page in a CustomFragmentTabHost: YINGFEN hosts HonorRankFragment2 and BEILYU
 * hosts HonorRankFragment, each in the member_record_fl_views container. The root view is created
 * once, cached and handed back on later onCreateView calls. When the cached view is reused, a flag
 * makes the next onResumed switch back to the first tab. Each resume also posts an "honor_page"
 * fragment result with isRefresh set to true, for the child fragments to pick up. The tabs are
 * built only when the service is available.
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
import app.gamerecord.HonorRankFragment;
import app.gamerecord.HonorRankFragment2;
import app.util.ScreenScale;

import com.sgt.apk.R;

import java.util.ArrayList;

import sgt.o8app.ui.common.CustomFragmentTabHost;
import sgt.o8app.ui.common.ViewScaler;

public class HonorFragment  extends BaseFragment {
    private View rootView = null;
    private CustomFragmentTabHost tabHost = null;
    /**
     * The enum order must match the order the tabs are added, because ordinal() is used as the tab
     * index.
     */
    public enum Tab { YINGFEN, BEILYU }
    private ArrayList<View> tabViews = null;
    /**
     * Set when onCreateView returns the cached view, and cleared by onResumed once it has switched
     * back to YINGFEN.
     */
    private boolean needsTabReset = false;

    /**
     * Each indicator gets the same selector background and color state list, and only the label
     * differs by tab.
     */
    private View createTabView(final Tab tab) {
        View tabView = LayoutInflater.from(getContext()).inflate(R.layout.member_file_tab, null);
        ViewScaler.scaleViewHierarchy(tabView, ScreenScale.getScale());
        tabView.setBackgroundResource(R.drawable.anim_selector_member_btn);

        TextView textView = tabView.findViewById(R.id.file_tab);
        textView.setTextColor(getResources().getColorStateList(R.color.bank_tool_bar_textcolor));
        switch (tab) {
            case YINGFEN:
                textView.setText(R.string.honor_yingfen);
                break;
            case BEILYU:
                textView.setText(R.string.honor_beilyu);
                break;
        }
        return tabView;
    }

    private void setupTabs() {
        tabViews = new ArrayList<>();

        Tab tab = Tab.YINGFEN;
        View tabView = createTabView(tab);
        // The tab tag is the enum constant's name, such as "YINGFEN".
        TabHost.TabSpec spec = tabHost.newTabSpec(tab.toString()).setIndicator(tabView);
        tabHost.addTab(spec, HonorRankFragment2.class, null);
        tabViews.add(tabView);

        tab = Tab.BEILYU;
        tabView = createTabView(tab);
        spec = tabHost.newTabSpec(tab.toString()).setIndicator(tabView);
        tabHost.addTab(spec, HonorRankFragment.class, null);
        tabViews.add(tabView);

        tabHost.setCurrentTab(Tab.YINGFEN.ordinal());
    }

    private void initTabHost() {
        tabHost = rootView.findViewById(android.R.id.tabhost);
        // setup must run before any addTab call, because it tells the host which child fragment
        // manager and container hold the tab fragments.
        tabHost.setup(getContext(), getChildFragmentManager(), R.id.member_record_fl_views);
        setupTabs();
    }

    @Override
    protected int getLayoutId() { return R.layout.activity_member_record; }

    @Override
    protected void onResumed() {
        if (needsTabReset) {
            tabHost.setCurrentTab(Tab.YINGFEN.ordinal());
            needsTabReset = false;
        }

        // After the reset, so a reused view that is back on the first tab logs its page.
        if (tabHost.getCurrentTab() == Tab.YINGFEN.ordinal())
            showMessage("honor_yingfen_page");

        // Posted on every resume through the child fragment manager under the key "honor_page", so
        // a child listening for that key refreshes each time the page comes back.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isRefresh", true);
        getChildFragmentManager().setFragmentResult("honor_page", bundle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The tab host is set up only on the first creation; a later call reuses the same view and
        // tabs.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            if (!isServiceUnavailable())
                initTabHost();
        } else {
            needsTabReset = true;
        }

        // A cached view can still be attached to the container it was last shown in; detaching it
        // first avoids adding a view that already has a parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null)
            parent.removeView(rootView);
        return rootView;
    }
}
