/*
 * Base for pages shown in a dialog-style frame. The frame is the common_dialog_fragment_top_bar
 * layout with a title, back button and divider line, and the page layout is inflated below the
 * line. Setup mirrors the full-page base: a service check, a guard that ends the process if the
 * same page tag is created twice, scaling of all content views, and a receiver that routes
 * connection broadcasts to hooks. Lifecycle callbacks call empty protected hooks only while the
 * model and facade are available. The back key finishes the page with no transition.
 */
package app.base;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.ActivityUtil;
import app.util.Logger;
import app.util.ScreenScale;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.more.laozi.MyApp;
import com.sgt.apk.R;

import app.debug.Diagnostics;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.AppConstants.BroadcastActions;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.common.LoadingDialogFragment;
import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

public abstract class BaseDialogActivity extends FragmentActivity {
    private TextView titleView = null;
    /**
     * The divider under the title; the page layout is placed below it, so its visibility affects
     * where the content starts.
     */
    private View lineView = null;
    private CustomButton backButton = null;
    /**
     * Null when no loading dialog is held; set by showProgressDialog and cleared by
     * dismissProgress.
     */
    private LoadingDialogFragment progressFragment = null;
    /**
     * The single dialog from showCommonDialog; isDialogShowing only checks whether it is null.
     */
    private CommonDialog commonDialog = null;
    /**
     * Keeps the receiver from being registered twice and lets onDestroy unregister only a receiver
     * that was registered.
     */
    private boolean receiverRegistered = false;
    private boolean fullScreen = false;
    /**
     * Replaced on each delayed call; callbacks already posted still run.
     */
    private Handler handler = null;
    //-----------------------------------------------------------------------------
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent it) {
            String action = it.getAction();
            if (action.equals(AppConstants.BroadcastActions.fdsConnectedAction)) {
                onFdsConnected();
                return;
            } else if (action.equals(AppConstants.BroadcastActions.normalConnectionAction)) {
                onNormalConnection();
                return;
            }
            onUnhandledAction(action);
        }
    };

    //-----------------------------------------------------------------------------
    abstract protected String getPageTag();
    abstract protected int getLayoutId();
    //-----------------------------------------------------------------------------
    private static void showToast(String pageTag) {
        FirebaseAnalyticsHelper.logScreenView(pageTag);
    }
    //-----------------------------------------------------------------------------
    protected boolean isServiceUnavailable() {
        // True when ModelHelper is not initialized or no WebsiteFacade instance exists; every
        // lifecycle override uses it to decide whether subclass hooks run.
        if (!ModelHelper.isInitialized() || WebsiteFacade.getInstance() == null) {
            return true;
        }
        return false;
    }
    //-----------------------------------------------------------------------------
    @SuppressLint("ResourceAsColor")
    private void initTopBar() {
        // These ids come from common_dialog_fragment_top_bar, so this must run after that layout
        // is the content view.
        titleView = findViewById(R.id.common_dialog_fragment_topbar_tv_title);
        lineView = findViewById(R.id.line_01);
        backButton = findViewById(R.id.common_dialog_fragment_topbar_btn_back);

        double scale = ScreenScale.getScale();
        RelativeLayout layout = findViewById(R.id.common_diaglog_fragment_rl_mainLayout);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The page layout is anchored under the divider rather than the title. It is scaled here
        // because it never passes through setContentView.
        lp.addRule(RelativeLayout.BELOW, R.id.line_01);

        View view = LayoutInflater.from(this).inflate(getLayoutId(), null, false);
        ViewScaler.scaleViewHierarchy(view, scale);
        layout.addView(view, lp);
    }
    //-----------------------------------------------------------------------------
    public void dismissProgress() {
        if (progressFragment != null) {
            // dismissAllowingStateLoss allows this after state was saved, as in onDestroy;
            // clearing the field lets a later call create a new fragment.
            progressFragment.dismissAllowingStateLoss();
            progressFragment = null;
        }
    }

    protected void registerActionReceiver() {
        // The flag is set first, so repeated calls register the receiver once;
        // RECEIVER_NOT_EXPORTED limits delivery to this app's broadcasts.
        if (receiverRegistered == false) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(BroadcastActions.fdsConnectedAction);
            filter.addAction(BroadcastActions.connectionClosedAction);
            filter.addAction(BroadcastActions.connectionErrorAction);
            filter.addAction(BroadcastActions.normalConnectionAction);
            filter.addAction(BroadcastActions.loggedOutAction);
            filter.addAction(BroadcastActions.forceKickAction);
            filter.addAction(BroadcastActions.otherDeviceLogInAction);
            filter.addAction(BroadcastActions.serverMaintainAction);
            ContextCompat.registerReceiver(this, actionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }
    //-----------------------------------------------------------------------------
    protected void showToastDelayed(final String pageTag, boolean delayed) {
        // With delayed true, the screen view is logged after 1000 ms on a Handler bound to the
        // calling thread's looper; otherwise at once.
        if (delayed) {
            handler = new Handler();
            handler.postDelayed(() -> showToast(pageTag), 1000);
        } else {
            showToast(pageTag);
        }
    }

    public void setTitleResId(int titleResId) {
        // The cast requires the title's parent to be a LinearLayout; the width is reset to 0 and
        // the title centered before the text is set.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        lp.width = 0;
        titleView.setLayoutParams(lp);

        titleView.setGravity(Gravity.CENTER);
        titleView.setText(titleResId);
    }

    public void setTitleText(String title) {
        // Same steps as setTitleResId, with a plain string.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        lp.width = 0;
        titleView.setLayoutParams(lp);

        titleView.setGravity(Gravity.CENTER);
        titleView.setText(title);
    }

    public void showProgressDialog(final String s, final DialogInterface.OnShowListener listener) {
        // Only the first call creates a fragment, scaled by ScreenScale and tagged
        // "progressFragment"; while one is held, later calls only replace its message.
        if (progressFragment == null) {
            progressFragment = LoadingDialogFragment.newInstance(s, ScreenScale.getScale(), listener);
            FragmentManager fm = getSupportFragmentManager();
            // add only when not yet added and no fragment holds the tag
            if (!progressFragment.isAdded() && fm.findFragmentByTag("progressFragment") == null) {
                fm.beginTransaction().remove(progressFragment).commit();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(progressFragment, "progressFragment");
                ft.commit();
            }
        } else {
            progressFragment.setMessage(s);
        }
    }
    //-----------------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // In full-screen mode a landscape configuration is rewritten to portrait before the
        // framework sees it. Otherwise the frame and page layout are rebuilt, replacing any title,
        // line visibility or back listener set earlier.
        if (fullScreen) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
                newConfig.setTo(newConfig);
            }
            super.onConfigurationChanged(newConfig);
        }
        else {
            super.onConfigurationChanged(newConfig);
            setContentView( R.layout.common_dialog_fragment_top_bar);
            initTopBar();
        }
    }
    //-----------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On API 26 only, a translucent or floating activity goes through
        // ActivityUtil.fixOrientation before super.onCreate.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O) {
            if (ActivityUtil.isTranslucentOrFloating(this)) {
                ActivityUtil.fixOrientation(this);
                Logger.debug("api 26 全屏橫豎切換 crash");
            }
        }
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics crashlyticsInstance = FirebaseCrashlytics.getInstance();
        // 啟動crashlytics
        crashlyticsInstance.setCrashlyticsCollectionEnabled(true);
        Diagnostics.logDeviceSettings(this);

        // A failed check skips all setup, so no views or receiver exist, and onResume will then
        // finish the page.
        if (isServiceUnavailable()) {
            return;
        }

        ScreenScale.update(this);
        //---- created twice detection ----
        if (MyApp.getCurrentPageTag().equals(getPageTag())) {
            boolean savedState = savedInstanceState == null;
            Diagnostics.recordExceptionWithKeys(new Exception(MyApp.getCurrentPageTag() + "Class ReCreated " + savedState), null);
            Process.killProcess(Process.myPid());
            System.exit(0);
        }
        MyApp.setCurrentPageTag(getPageTag());
        //---------------------------------
        setContentView( R.layout.common_dialog_fragment_top_bar);
        // Volume keys adjust the music stream while this page is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        registerActionReceiver();
        // The frame and top bar are always built here, whatever the fullScreen flag holds.
        initTopBar();
        // onAfterCreate runs once the views and receiver exist, so subclasses can use them there.
        onAfterCreate();
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs only when the service check passes, matching onCreate's early return:
        // receiver, loading fragment, dialog, then onCleanup.
        if (!isServiceUnavailable()) {
            if (receiverRegistered) {
                receiverRegistered = false;
                unregisterReceiver(actionReceiver);
            }
            dismissProgress();
            dismissDialog();
            onCleanup();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the page with overridePendingTransition(0, 0), so it closes without
        // animation. Other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, 0);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only records, as a Diagnostics custom key, whether outState was null.
        Diagnostics.setCustomKey("onSaveInstanceState",  "outState is null: " + (outState == null));
    }

    @Override
    protected void onPause() {
        // onPause, onRestart, onStart and onStop each call super first, then their hook only if
        // the service check passes.
        super.onPause();
        if (isServiceUnavailable())
            return;
        onPaused();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (isServiceUnavailable())
            return;
        onRestarted();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing the page tag on every resume makes this page current again for the
        // twice-created check in the next page's onCreate.
        ScreenScale.update(this);
        // for created twice detection
        MyApp.setCurrentPageTag(getPageTag());
        // A failed check ends the page through exitActivity instead of skipping the hook.
        if (isServiceUnavailable()) {
            exitActivity();
            return;
        }
        onResumed();
        // A nonzero CONNECTION_LOST is handled like a connectionClosedAction broadcast, after
        // onResumed has run.
        if (ModelHelper.getInt(GlobalModel.GameFields.CONNECTION_LOST) != 0) {
            onUnhandledAction(BroadcastActions.connectionClosedAction);
            return;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isServiceUnavailable())
            return;
        onStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isServiceUnavailable())
            return;
        onStopped();
    }

    public void dismissDialog() {
        if (commonDialog != null) {
            commonDialog.dismiss();
            commonDialog = null;
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating and delegating to setContentView(View) makes every resource layout pass
        // through ViewScaler once.
        setContentView(View.inflate(this, layoutResID, null));
    }

    protected CommonDialog showCommonDialog(Context ctx, CommonDialog.Style style) {
        // Any held dialog is dismissed first, so at most one is kept; the caller configures and
        // shows the returned one.
        dismissDialog();
        commonDialog = new CommonDialog(ctx, style, ScreenScale.getScale());
        return commonDialog;
    }

    @Override
    public void setContentView(View view) {
        ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
        ViewScaler.scaleLayoutParams(params, ScreenScale.getScale());
        super.setContentView(view, params);
    }

    /**
     * Default for broadcasts without their own hook and for a lost connection found in onResume:
     * finish the page.
     */
    protected void onUnhandledAction(String action) {
        finish();
    }

    protected void onCleanup() {
    }

    protected void onAfterCreate() {
    }

    protected void onPaused() {
    }

    protected void onRestarted() {
    }

    protected void onResumed() {
    }

    protected void onStarted() {
    }

    protected void onStopped() {
    }

    protected void onFdsConnected() {
    }

    protected void onNormalConnection() {
    }

    public boolean isDialogShowing() {
        // True whenever a dialog is held, not whether it is on screen.
        boolean showing = false;
        if (commonDialog != null)
            showing = true;

        return showing;
    }

    protected void exitActivity() {
        finish();
    }

    public void setBackClickListener(View.OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }
    //-----------------------------------------------------------------------------
    protected void showMessage(String pageTag) {
        // Logs a screen view for pageTag at once; no message is displayed.
        showToastDelayed(pageTag, false);
    }
    //-----------------------------------------------------------------------------
    //-----------------------------------------------------------------------------


    public void setLineVisible( boolean visible ){
        // INVISIBLE keeps the line's height, so the page layout anchored below it does not move.
        if (visible == false)
            lineView.setVisibility(View.INVISIBLE);
        else
            lineView.setVisibility(View.VISIBLE);

    }


    public void showProgress(String message) {
        showProgressDialog(message, null);
    }
}
