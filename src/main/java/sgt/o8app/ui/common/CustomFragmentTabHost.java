/*
 * Each addTab records a tag, a fragment class and arguments, and no fragment is created until its
 * tab is first chosen. switchTo runs on attach and on each tab change. It hides every other
 * visible tab fragment and shows the chosen one, creating it and adding it under its tag the first
 * time. It keeps that tab in lastTab, so choosing it again does nothing. Fragment work is done
 * only while the host is attached. setup must be called before addTab, since addTab queries the
 * manager and needs the context.
 */
package sgt.o8app.ui.common;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

/**
 * TabHost whose tabs are fragments shown in a container. Unlike FragmentTabHost, a tab left is
 * hidden, not detached, so each tab's fragment keeps its views and state while another is shown.
 * The layout holds the TabHost's android:id/tabs and android:id/tabcontent.
 */
public class CustomFragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {
    private static final class TabInfo {
        final String tag;
        final Class<?> fragmentClass;
        final Bundle args;
        Fragment fragment;

        TabInfo(String tag, Class<?> fragmentClass, Bundle args) {
            this.tag = tag;
            this.fragmentClass = fragmentClass;
            this.args = args;
        }
    }

    private final ArrayList<TabInfo> tabs = new ArrayList<>();
    private Context context;
    private FragmentManager manager;
    private int containerId;
    private OnTabChangeListener tabChangeListener;
    private TabInfo lastTab;
    private boolean attached;

    public CustomFragmentTabHost(Context context) {
        super(context);
    }

    public CustomFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        super.setup();
        this.context = context;
        this.manager = manager;
        this.containerId = containerId;
        super.setOnTabChangedListener(this);
    }

    public void addTab(TabSpec tabSpec, Class<?> fragmentClass, Bundle args) {
        // TabHost needs content for each tab, so it gets an empty view; the fragments are shown in
        // the container instead.
        tabSpec.setContent(tag -> new View(context));
        TabInfo info = new TabInfo(tabSpec.getTag(), fragmentClass, args);
        // A fragment restored by the manager under this tag is reused; hidden until its tab is chosen.
        info.fragment = manager.findFragmentByTag(info.tag);
        // Before the host is attached, the hide is left to the first switchTo, which hides any
        // visible fragment that is not the current tab's.
        if (attached && info.fragment != null && !info.fragment.isHidden()) {
            manager.beginTransaction().hide(info.fragment).commit();
        }
        tabs.add(info);
        addTab(tabSpec);
    }

    @Override
    public void setOnTabChangedListener(OnTabChangeListener listener) {
        // The caller's listener is stored here because setup registers the host itself as the
        // TabHost's listener.
        tabChangeListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        FragmentTransaction ft = switchTo(getCurrentTabTag());
        if (ft != null) {
            ft.commit();
            // The transaction runs at once, so the current tab's fragment exists by the time
            // attaching completes.
            manager.executePendingTransactions();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    public void onTabChanged(String tabId) {
        if (attached) {
            FragmentTransaction ft = switchTo(tabId);
            if (ft != null)
                ft.commit();
        }
        if (tabChangeListener != null)
            tabChangeListener.onTabChanged(tabId);
    }

    private FragmentTransaction switchTo(String tag) {
        TabInfo next = null;
        for (TabInfo info : tabs) {
            if (info.tag.equals(tag))
                next = info;
        }
        // An unknown tag, or the tab already shown, gives no transaction.
        if (next == null || next == lastTab)
            return null;
        FragmentTransaction ft = manager.beginTransaction();
        for (TabInfo info : tabs) {
            if (info != next && info.fragment != null && !info.fragment.isHidden())
                ft.hide(info.fragment);
        }
        if (next.fragment == null) {
            // The fragment is built by class name through the manager's FragmentFactory, the same
            // way the manager builds fragments when restoring them.
            next.fragment = manager.getFragmentFactory().instantiate(context.getClassLoader(), next.fragmentClass.getName());
            next.fragment.setArguments(next.args);
            ft.add(containerId, next.fragment, next.tag);
        } else {
            ft.show(next.fragment);
        }
        lastTab = next;
        return ft;
    }
}
