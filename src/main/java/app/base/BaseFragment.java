/*
 * Base fragment that inflates getLayoutId, scales it through ScreenScale and ViewScaler, and
 * forwards lifecycle callbacks to empty protected hooks only while ModelHelper is initialized and
 * a WebsiteFacade exists. onSetup and onTearDown are paired through the initialized flag.
 * onLazyLoad runs once, on the first resume that passes the check.
 */
package app.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.util.ScreenScale;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.ModelHelper;

public abstract class BaseFragment extends Fragment {
    /**
     * Set only when onCreate passed the service check and ran onSetup. onDestroy uses it so
     * onTearDown never runs without onSetup, then clears it.
     */
    protected boolean initialized = false;
    private Handler handler = null;
    /**
     * Stays false until a resume passes the service check, so a resume skipped by a failed check
     * does not use up the lazy load.
     */
    private boolean lazyLoaded = false;
    //-----------------------------------------------------------------------------
    abstract protected int getLayoutId();
    //-----------------------------------------------------------------------------
    protected boolean isServiceUnavailable() {
        if (!ModelHelper.isInitialized() || WebsiteFacade.getInstance() == null)
            return true;
        return false;
    }
    //-----------------------------------------------------------------------------
    protected void onSetup() {
    }

    protected void onTearDown() {
    }

    protected void onPaused() {
    }

    protected void onResumed() {
    }

    protected void onStarted() {
    }

    protected void onStopped() {
    }

    /** A lazy fragment loads its data in onLazyLoad, the first time it resumes. */
    protected void onLazyLoad() {
    }

    /** Runs once the layout is inflated and scaled. */
    protected void onInitView() {
    }

    /** True when the fragment fills its views only once the lazy load has answered. */
    protected boolean isLazyInit() {
        return false;
    }

    protected void runOnUi(Runnable action) {
        // Drops the action when the fragment has no activity or the activity is finishing.
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing())
            activity.runOnUiThread(action);
    }

    protected void sendBroadcastSafe(Intent it) {
        // Same guard as runOnUi: nothing is sent while detached or while the activity is
        // finishing.
        FragmentActivity ctx = getActivity();
        if (ctx != null && !ctx.isFinishing())
            ctx.sendBroadcast(it);
    }

    protected void showMessage(String message) {
        // Logs a screen view for the given string at once; nothing is displayed.
        showToastDelayed(message, false);
    }

    protected void showToastDelayed(final String pageTag, boolean forceDelay) {
        // With forceDelay true, the log happens after 1000 ms on a Handler bound to the calling
        // thread's looper.
        if (forceDelay) {
            handler = new Handler();
            handler.postDelayed(() -> showToast(pageTag), 1000);
        } else {
            showToast(pageTag);
        }
    }

    //-----------------------------------------------------------------------------
    private static void showToast(String pageTag) {
        FirebaseAnalyticsHelper.logScreenView(pageTag);
    }

    //-----------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isServiceUnavailable())
            return;
        initialized = true;
        onSetup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScreenScale.update(getContext());
        View view = inflater.inflate(getLayoutId(), container, false);
        ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
        // onInitView gets no view and runs before this method returns, so getView() is still null
        // inside it.
        onInitView();
        return view;
    }

    @Override
    public void onDestroy() {
        if (!isServiceUnavailable() && initialized)
            onTearDown();
        initialized = false;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isServiceUnavailable())
            return;
        onPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenScale.update(getContext());
        if (isServiceUnavailable())
            return;
        if (!lazyLoaded) {
            lazyLoaded = true;
            // The lazy load runs before onResumed on that first passing resume.
            onLazyLoad();
        }
        onResumed();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isServiceUnavailable())
            return;
        onStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (isServiceUnavailable())
            return;
        onStopped();
    }

    /**
     * Empty public hooks that callers can invoke on any BaseFragment; a subclass overrides the
     * ones it supports.
     */
    public void onRefresh() {
    }

    public void onReload() {
    }

    public void onLocationSet(String url, double x, double y) {

    }

}
