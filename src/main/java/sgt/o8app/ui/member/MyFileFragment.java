/*
 * Shows a record page whose tabs host the game record and scratch-card record fragments in a
 * CustomFragmentTabHost. The root view is built once and reused on later onCreateView calls. Reuse
 * sets needsTabRestore, so onResumed goes back to the game tab. Each tab change logs an analytics
 * event and shows a page message, both chosen by tab position.
 */
package sgt.o8app.ui.member;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import app.base.BaseFragment;
import app.gamerecord.GameRecordFragment;
import app.gamerecord.ScratchRecordFragment;
import app.util.ScreenScale;

import com.sgt.apk.R;

import java.util.ArrayList;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.ui.common.CustomFragmentTabHost;
import sgt.o8app.ui.common.ViewScaler;

/**
 * 個人專區 - 檔案記錄
 *
 */

public class MyFileFragment extends BaseFragment {

    /**
     * setupTabs adds only GAME and SCRATCH, so their ordinals 0 and 1 match tab positions.
     */
    public enum Tab {
        GAME,
        SCRATCH,
        GIFT,
        TABLE_GAME,
    }

    ;

    private View rootView = null;
    private CustomFragmentTabHost tabHost = null;
    private ArrayList<View> tabViews = null;

    private boolean needsTabRestore = false;

    private View createTabView(Tab tab) {
        View tabView = LayoutInflater.from(getContext()).inflate(
                R.layout.member_file_tab, null);

        // Scales the freshly inflated tab to the screen before it is used as an indicator.
        ViewScaler.scaleViewHierarchy(tabView, ScreenScale.getScale());

        tabView.setBackgroundResource(R.drawable.anim_selector_member_btn);
        TextView tabText = (TextView) tabView.findViewById(R.id.file_tab);
        tabText.setTextColor(getResources().getColorStateList(R.color.bank_tool_bar_textcolor));

        switch (tab) {
            case GAME:
                tabText.setText(R.string.record_game);
                break;
            case SCRATCH:
                tabText.setText(R.string.record_scratch);
                break;
            case GIFT:
                tabText.setText(R.string.record_gift);
                break;
            case TABLE_GAME:
                tabText.setText(R.string.record_table_game);
                break;
            // Any other value gets no text from this switch.
            default:
        }
        return tabView;
    }

    private void setupTabs() {
        tabViews = new ArrayList<>();
        View tabView;

        tabView = createTabView(Tab.GAME);
        tabHost.addTab(
                tabHost.newTabSpec(Tab.GAME.toString())
                        .setIndicator(tabView),
                GameRecordFragment.class, null);
        tabViews.add(tabView);

        Tab tabScratch = Tab.SCRATCH;
        tabView = createTabView(tabScratch);
        tabHost.addTab(
                tabHost.newTabSpec(tabScratch.toString())
                        .setIndicator(tabView),
                ScratchRecordFragment.class, null);
        tabViews.add(tabView);
        // GAME was added first, so its ordinal 0 selects the first tab.
        tabHost.setCurrentTab(Tab.GAME.ordinal());

        // The listener is attached after the first selection, so that selection logs no event and
        // shows no message.
        tabHost.setOnTabChangedListener(tabChangeListener);
    }

    private void initTabHost() {
        tabHost = (CustomFragmentTabHost) rootView.findViewById(android.R.id.tabhost);
        // setup binds the tab host to the child fragment manager and to the content container
        // before setupTabs adds the tabs.
        tabHost.setup(getContext(),
                getChildFragmentManager(), R.id.member_record_fl_views);

        setupTabs();
    }

    private TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            // Both arrays are indexed by the current tab position, where 0 is the game record and
            // 1 the scratch record; the length checks skip any position past them.
            final String[] EVENT_LABELS = {
                    "event_label_game_record",
                    "event_label_scratch_card_record",
            };
            if (tabHost.getCurrentTab() < EVENT_LABELS.length) {
                FirebaseAnalyticsHelper.logEventSimple(
                        MyFileFragment.this.getClass().getName(),
                        EVENT_LABELS[tabHost.getCurrentTab()]
                );
            }
            final String[] MESSAGE = {
                    "game_record_page",
                    "scratch_card_record_page"
            };
            if (tabHost.getCurrentTab() < MESSAGE.length) {
                showMessage(MESSAGE[tabHost.getCurrentTab()]);
            }
        }
    };

    @Override
    protected void onResumed() {
        // Shows the game page message on each resume while the game tab is selected.
        if (tabHost.getCurrentTab() == Tab.GAME.ordinal()) {
            showMessage("game_record_page");
        }

        // Set when onCreateView reused the cached view; it is cleared after switching back to the
        // game tab.
        if (needsTabRestore) {
            tabHost.setCurrentTab(Tab.GAME.ordinal());
            needsTabRestore = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The tab host is built only on the first call, and only when the service is available;
        // later calls reuse the cached view.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);

            if (!isServiceUnavailable()) {
                initTabHost();
            }
        } else {
            needsTabRestore = true;
        }

        // A reused view may still be attached to its old container, and a view can have only one
        // parent, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_member_record;
    }
}
