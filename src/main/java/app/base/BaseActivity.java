/*
 * Base for full pages. At create it checks that the website model and facade are available and
 * stops the process if the same page tag is created twice. It then builds the content view: the
 * shared top bar with the page layout inflated below it, or the page layout alone when full
 * screen. Every view is scaled by ScreenScale, and a receiver is registered for connection
 * broadcasts. Lifecycle callbacks forward to empty protected hooks only while the service check
 * passes. It also holds at most one loading fragment and one CommonDialog, and releases both in
 * onDestroy.
 */
package app.base;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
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

public abstract class BaseActivity extends AppCompatActivity {
    private TextView titleView = null;
    private TextView countView = null;
    private CustomButton backButton = null;
    private CustomButton nextButton = null;
    private TextView hintView = null;
    private RelativeLayout topBarLayout = null;
    /**
     * Null when no loading dialog is held; showProgressDialog creates it on first use and
     * dismissProgress clears it.
     */
    private LoadingDialogFragment progressFragment = null;
    /**
     * The single dialog handed out by showCommonDialog; isDialogShowing looks only at whether this
     * field is null.
     */
    private CommonDialog commonDialog = null;
    /**
     * Keeps registerActionReceiver from registering twice and lets onDestroy unregister only a
     * receiver that was registered.
     */
    private boolean receiverRegistered = false;
    /**
     * Read in onCreate to pick the content view and in onConfigurationChanged; it only takes
     * effect if setFullScreen runs before this class's onCreate.
     */
    private boolean fullScreen = false;
    /**
     * Replaced on each delayed call; callbacks posted through an earlier handler still run.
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
        // True when ModelHelper is not initialized or no WebsiteFacade instance exists; the
        // lifecycle overrides check it so subclass hooks run only while both are present.
        if (!ModelHelper.isInitialized() || WebsiteFacade.getInstance() == null) {
            return true;
        }
        return false;
    }
    //-----------------------------------------------------------------------------
    private void initTopBar() {
        // These ids come from common_top_bar, so this must run after that layout is the content
        // view, as onCreate and onConfigurationChanged arrange.
        topBarLayout = findViewById(R.id.topbar_rl_layout);
        titleView = findViewById(R.id.topbar_tv_title);
        countView = findViewById(R.id.topbar_tv_count);
        backButton = findViewById(R.id.topbar_btn_back);
        nextButton = findViewById(R.id.topbar_btn_next);

        double scale = ScreenScale.getScale();
        RelativeLayout layout = findViewById(R.id.o8app_rl_mainLayout);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, R.id.topbar_rl_layout);
        // The page layout is inflated without a parent and is not passed through setContentView,
        // so it is scaled here once. It is then added below the top bar, filling the rest of the
        // main layout.
        View view = LayoutInflater.from(this).inflate(getLayoutId(), null, false);
        ViewScaler.scaleViewHierarchy(view, scale);
        layout.addView(view, lp);
    }
    //-----------------------------------------------------------------------------
    public void dismissProgress() {
        if (progressFragment != null) {
            // dismissAllowingStateLoss lets this run after state was saved, as in onDestroy;
            // clearing the field lets the next showProgressDialog create a fresh fragment.
            progressFragment.dismissAllowingStateLoss();
            progressFragment = null;
        }
    }

    protected void registerActionReceiver() {
        // The flag is set before registering, so repeated calls from onCreate or a subclass
        // register only once.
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
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
            ContextCompat.registerReceiver(this, actionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }
    //-----------------------------------------------------------------------------
    public void setBackVisible(boolean visible) {
        // INVISIBLE keeps the button's space so the title does not shift; setTopBarVisible uses
        // GONE instead.
        if (visible == false)
            backButton.setVisibility(View.INVISIBLE);
        else
            backButton.setVisibility(View.VISIBLE);
    }
    //-----------------------------------------------------------------------------
    public void setCountText(String text) {
        // Null or empty text hides the count and centers the title. Any other text, say "3/10",
        // shows the count and aligns the title to the end, vertically centered.
        if (text == null || text.length() == 0) {
            titleView.setGravity(Gravity.CENTER);
            countView.setText("");
            countView.setVisibility(View.GONE);
        }
        else {
            titleView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            countView.setVisibility(View.VISIBLE);
            countView.setText(text);
        }
    }
    /**
     * Crashlytics 初始化：註冊資訊
     */
    public void initCrashReporting() {
        // Runs at the end of onCreate. It enables collection again and hands ModelHelper the
        // report listener from Diagnostics.
        FirebaseCrashlytics crashlyticsInstance = FirebaseCrashlytics.getInstance();
        // 啟動crashlytics
        crashlyticsInstance.setCrashlyticsCollectionEnabled(true);
        // 註冊crashlytics物件
        ModelHelper.setReportListener(Diagnostics.getReportListener());
    }

    public void setNextVisible(boolean visible) {
        if (visible == false)
            nextButton.setVisibility(View.INVISIBLE);
        else
            nextButton.setVisibility(View.VISIBLE);
    }
    //-----------------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // In full-screen mode a landscape configuration is rewritten to portrait before the
        // framework sees it. Otherwise the whole content view is rebuilt, so top-bar text,
        // visibility and listeners a subclass set earlier are replaced by the layout defaults.
        if (fullScreen) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
                newConfig.setTo(newConfig);
            }
            super.onConfigurationChanged(newConfig);
        }
        else {
            super.onConfigurationChanged(newConfig);
            setContentView( R.layout.common_top_bar);
            initTopBar();
        }
    }
    //-----------------------------------------------------------------------------
    protected void showToastDelayed(final String pageTag, boolean delayed) {
        // With delayed true, the screen view is logged after 1000 ms on a Handler bound to the
        // calling thread's looper; otherwise it is logged at once.
        if (delayed) {
            handler = new Handler();
            handler.postDelayed(() -> showToast(pageTag), 1000);
        } else {
            showToast(pageTag);
        }
    }

    public void setTitleResId(int titleResId) {
        // The cast requires the title's parent to be a LinearLayout. The width is reset to 0 and
        // the count view is hidden, so a count must be set again through setCountText after the
        // title.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        lp.width = 0;
        titleView.setLayoutParams(lp);

        titleView.setGravity(Gravity.CENTER);
        countView.setVisibility(View.GONE);
        titleView.setText(titleResId);
    }

    public void setTitleText(String title) {
        // Same steps as setTitleResId, but with a plain string.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        lp.width = 0;
        titleView.setLayoutParams(lp);

        titleView.setGravity(Gravity.CENTER);
        countView.setVisibility(View.GONE);
        titleView.setText(title);
    }

    public void setTopBarVisible(boolean visible) {
        // GONE frees the bar's height, so the page layout, which is placed below the bar, moves up
        // to the top.
        if (visible == false)
            topBarLayout.setVisibility(View.GONE);
        else
            topBarLayout.setVisibility(View.VISIBLE);
    }

    public void showProgressDialog(final String s, final DialogInterface.OnShowListener listener) {
        // Only the first call creates the fragment, scaled by ScreenScale and tagged
        // "progressFragment", and commits it. While one is held, later calls only replace its
        // message, and their listener argument is ignored.
        if (progressFragment == null) {
            progressFragment = LoadingDialogFragment.newInstance(s, ScreenScale.getScale(), listener);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(progressFragment, "progressFragment");
            ft.commit();
        } else {
            progressFragment.setMessage(s);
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

        // If the check fails, only the isRecycle key is recorded and setup stops. No content view,
        // receiver or top bar exists, and onResume will finish the page.
        if (isServiceUnavailable()) {
            Diagnostics.logKeyValue("isRecycle", true);
            return;
        }
        Diagnostics.logKeyValue("isRecycle", false);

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
        // A full-screen page (MainActivityBase) has its own layout as the whole content view.
        setContentView(fullScreen ? getLayoutId() : R.layout.common_top_bar);
        // Volume keys adjust the music stream while this page is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        registerActionReceiver();
        // Full-screen pages get no top bar, so the top-bar setters are only usable on other pages.
        if (!fullScreen)
            initTopBar();
        // onAfterCreate runs after the content view, receiver and top bar exist, so subclasses can
        // use them there.
        onAfterCreate();
        // 註冊crashlytics
        initCrashReporting();
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs only when the service check passes, matching onCreate's early return. It
        // unregisters the receiver, drops the loading fragment and dialog, then calls onCleanup.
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
    protected void onSaveInstanceState(Bundle outState) {
        // Only records, as a Diagnostics custom key, whether outState was null.
        Diagnostics.setCustomKey("onSaveInstanceState",  "outState is null: " + (outState == null));
    }

    @Override
    protected void onPause() {
        // onPause, onRestart, onStart and onStop each call super first and then their hook only if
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
        // The scale and the current page tag are refreshed on every resume. Coming back to this
        // page makes its tag current again for the twice-created check in the next page's
        // onCreate.
        ScreenScale.update(this);
        // for created twice detection
        MyApp.setCurrentPageTag(getPageTag());
        // Unlike the other callbacks, a failed check here ends the page through exitActivity.
        if (isServiceUnavailable()) {
            exitActivity();
            return;
        }
        onResumed();
        // A nonzero CONNECTION_LOST in the model is handled like a connectionClosedAction
        // broadcast, which finishes the page by default; this runs after onResumed.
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
        // Inflating here and delegating to setContentView(View) makes every layout set by resource
        // id pass through ViewScaler once.
        setContentView(View.inflate(this, layoutResID, null));
    }

    protected CommonDialog showCommonDialog(Context ctx, CommonDialog.Style style) {
        // Any held dialog is dismissed first, so at most one is kept. The new one is only
        // constructed; the caller configures and shows it.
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
        // Both the view tree and the given params are scaled by the same factor.
        ViewScaler.scaleLayoutParams(params, ScreenScale.getScale());
        super.setContentView(view, params);
    }

    /**
     * Default for every broadcast without its own hook and for a lost connection found in
     * onResume: finish the page.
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
        // True whenever a dialog from showCommonDialog is held and not yet released by
        // dismissDialog; it does not ask the dialog whether it is on screen.
        boolean showing = false;
        if (commonDialog != null)
            showing = true;

        return showing;
    }

    protected void exitActivity() {
        // Called by onResume when the service check fails; a subclass can override it to leave
        // differently.
        finish();
    }

    public void setBackClickListener(View.OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    public void setNextClickListener(View.OnClickListener listener) {
        nextButton.setOnClickListener(listener);
    }

    /**
     * Like the other top-bar setters, these need initTopBar to have run, which does not happen on
     * full-screen pages.
     */
    public void setNextBackground(int backgroundResId) {
        nextButton.setBackgroundResource(backgroundResId);
    }

    public void setNextEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    public void setNextIcon(int iconResId) {
        nextButton.setTextSrc(iconResId);
    }

    public void setNextTextResId(int textResId) {
        nextButton.setText(textResId);
    }

    public void setNextText(String text) {
        nextButton.setText(text);
    }
    //-----------------------------------------------------------------------------
    protected void showToastNow(String pageTag) {
        // Logs the screen view for pageTag at once.
        showToastDelayed(pageTag, false);
    }

    public void setFullScreen(boolean fullScreen) {
        // Must be called before this class's onCreate runs, since onCreate reads the flag to
        // choose the content view.
        this.fullScreen = fullScreen;
    }

    public void showProgress(String message) {
        showProgressDialog(message, null);
    }
}
