package sgt.o8app.ui.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.sgt.apk.R;

import app.base.BaseFragment;
import app.realtime.RealTimeFragment;

/**
 * The lobby's chat tab. It holds the chat pages as child fragments, each tagged with its Tab
 * name (NewMainActivity finds the real-time page by Tab.REAL.toString()).
 */
public class ChatLobbyFragment extends BaseFragment {

    public enum Tab {
        REAL
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_chat_lobby;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (getChildFragmentManager().findFragmentByTag(Tab.REAL.toString()) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.chatLobby_fl_content, new RealTimeFragment(), Tab.REAL.toString())
                    .commit();
        }
        return view;
    }

    /** The lobby's link came back: the chat pages reconnect. */
    @Override
    public void onRefresh() {
        for (Fragment page : getChildFragmentManager().getFragments()) {
            if (page instanceof BaseFragment) {
                ((BaseFragment) page).onRefresh();
            }
        }
    }

    /** The lobby's link was lost: the chat pages pause. */
    @Override
    public void onReload() {
        for (Fragment page : getChildFragmentManager().getFragments()) {
            if (page instanceof BaseFragment) {
                ((BaseFragment) page).onReload();
            }
        }
    }
}
