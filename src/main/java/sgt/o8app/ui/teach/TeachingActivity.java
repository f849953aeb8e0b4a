/*
 * Runs the new-user guide: full-screen step images, an optional teaching video and a final bonus
 * claim before entering the lobby. onAfterCreate binds the layout, connects services, wires every
 * tappable view to one shared click listener and starts fetching the video in the background.
 * currentStep (0, 1, 2, 3 or 13) is read both by the click listener and by the download callbacks,
 * so whichever comes last, reaching step 3 or the video landing on disk, opens
 * TeachingVideoActivity. Returning from the video or confirming a skip reveals step 13, whose tap
 * sends one or two bonus requests; every response path, success or error, ends in
 * finishGuideAndEnterLobby.
 */
package sgt.o8app.ui.teach;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;

import app.util.ClickGuard;
import app.util.Logger;

import com.facebook.appevents.AppEventsLogger;
import com.sgt.apk.R;

import df.BalanceResponse;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.cachedir.CacheDirectory;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppsFlyerHelper;
import sgt.o8app.main.ConnectivityManager2;
import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.MainActivityBase;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.common.OneLinkHelper;
import sgt.o8app.xmpp.XmppManager;
import sgt.utils.filehelper.FileDownloadTask;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.BonusPointRequest;
import app.ui.binding.ActivityTeachingBinding;

public class TeachingActivity extends MainActivityBase
{
    /**
     * Request code that onActivityResult matches to recognize the return from
     * TeachingVideoActivity.
     */
    private final int requestCodeVideo = 999;
    private ActivityTeachingBinding binding;
    private boolean isVipUser = false;
    /**
     * Guide position: 1 after setup, 2 and 3 as steps are tapped, 13 once the final bonus image is
     * shown, and 0 when the questionnaire link starts a skip automatically.
     */
    private int currentStep = 0;
    /**
     * Set once the video file is known to exist; together with videoDownloadFailed it decides what
     * a tap on step 2 does.
     */
    private boolean videoDownloaded = false;
    private boolean videoDownloadFailed = false;

    /**
     * Single listener for every guide view, dispatched by view id; taps that
     * ClickGuard.isFastClick reports are dropped, so a double tap cannot advance two steps or send
     * two requests.
     */
    private final View.OnClickListener stepClickListener = new View.OnClickListener()
    {
        @SuppressLint("NonConstantResourceId")
        @Override
        public void onClick(View v)
        {
            if (ClickGuard.isFastClick()) {
                return;
            }

            switch (v.getId()) {
                case R.id.step1:
                    binding.step1.setVisibility(View.GONE);
                    binding.step2.setVisibility(View.VISIBLE);
                    currentStep = 2;
                    FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "NewUserGuide_Click_Step2");
                    break;
                case R.id.step2:
                    // The step becomes 3 before the checks so that a download finishing later
                    // still opens the video; if the download already failed, only a toast appears
                    // and the step 2 image stays visible.
                    currentStep = 3;
                    if (videoDownloadFailed) {
                        Toast.makeText(TeachingActivity.this, getString(R.string.teaching_download_video_error),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (videoDownloaded) {
                        Intent intent = new Intent(TeachingActivity.this, TeachingVideoActivity.class);
                        startActivityForResult(intent, requestCodeVideo);
                        binding.step2.setVisibility(View.GONE);
                    } else {
                        // the video is still downloading; the download callback opens it
                        showProgress(getString(R.string.progress_message_download));
                    }
                    break;
                // Tapping the final image claims the first bonus; the flow continues in
                // firstBonusCallback.
                case R.id.step13:
                    showProgress(getString(R.string.progress_message_connecting));
                    BonusPointRequest bonusPointRequest
                            = new BonusPointRequest(firstBonusCallback);
                    bonusPointRequest.setParameter(65536L);
                    bonusPointRequest.send();
                    break;
                // Opens the skip confirmation over a mask. For a questionnaire deep link the
                // confirmation is bypassed: the step becomes 0 and the bonus request goes out at
                // once, which is how the automatic performClick in onAfterCreate skips the guide.
                case R.id.skipBtn:
                    binding.skipBtn.clearAnimation();
                    binding.skipBtn.setVisibility(View.GONE);
                    binding.mask.setVisibility(View.VISIBLE);
                    binding.skipDialog.setVisibility(View.VISIBLE);
                    if (OneLinkHelper.INSTANCE.matchesKeyName("questionnaire")) {
                        currentStep = 0;
                        showProgress(getString(R.string.progress_message_connecting));
                        BonusPointRequest request = new BonusPointRequest(firstBonusCallback);
                        request.setParameter(65536L);
                        request.send();
                    }
                    break;
                // Backing out of the skip dialog restores the skip button and restarts the zoom
                // animation that clearAnimation stopped when the dialog opened.
                case R.id.ivCancelBtn:
                    binding.mask.setVisibility(View.GONE);
                    binding.skipBtn.setVisibility(View.VISIBLE);
                    binding.skipDialog.setVisibility(View.GONE);
                    Animation zoomInAnim = AnimationUtils.loadAnimation(TeachingActivity.this,
                            R.anim.skip_btn_anim_zoom_in);
                    binding.skipBtn.startAnimation(zoomInAnim);
                    break;
                // Confirming the skip jumps to step 13, and detaching the step 1 and 2 listeners
                // keeps taps on those views from changing the step. The event records currentStep
                // before it is overwritten, so skipping on step 2 sends Value "2" with Timer "0".
                case R.id.ivEnterBtn:
                    binding.mask.setVisibility(View.GONE);
                    binding.skipDialog.setVisibility(View.GONE);
                    binding.step13.setVisibility(View.VISIBLE);

                    binding.step1.setOnClickListener(null);
                    binding.step2.setOnClickListener(null);
                    Map<String, String> payload = new HashMap<>();
                    payload.put("Value", Integer.toString(currentStep));
                    payload.put("Timer", "0");
                    FirebaseAnalyticsHelper.logEventWithParams(
                            TeachingActivity.this.getClass().getName(), "NewUserGuide_Click_Skip", payload);
                    currentStep = 13;
                    break;
            }
        }
    };

    /**
     * Chooses the step 1 and 13 images by VIP status (step 2 is shared), starts the skip button
     * animation and attaches stepClickListener. The mask has no case in the listener, so a tap on
     * it is consumed without effect.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void setupStepViews()
    {
        if (isVipUser) {
            binding.step1.setImageDrawable(
                    getResources().getDrawable(R.drawable.teach_step1_2000));
            binding.step2.setImageDrawable(
                    getResources().getDrawable(R.drawable.teach_step2));
            binding.step13.setImageDrawable(
                    getResources().getDrawable(R.drawable.teach_step13_2000));
        } else {
            binding.step1.setImageDrawable(
                    getResources().getDrawable(R.drawable.teach_step1_1000));
            binding.step2.setImageDrawable(
                    getResources().getDrawable(R.drawable.teach_step2));
            binding.step13.setImageDrawable(
                    getResources().getDrawable(R.drawable.teach_step13_1000));
        }
        Animation zoomInAnim
                = AnimationUtils.loadAnimation(this, R.anim.skip_btn_anim_zoom_in);
        binding.skipBtn.startAnimation(zoomInAnim);

        binding.step1.setOnClickListener(stepClickListener);
        binding.step2.setOnClickListener(stepClickListener);
        binding.step13.setOnClickListener(stepClickListener);
        binding.skipBtn.setOnClickListener(stepClickListener);
        binding.mask.setOnClickListener(stepClickListener);
        binding.ivCancelBtn.setOnClickListener(stepClickListener);
        binding.ivEnterBtn.setOnClickListener(stepClickListener);
        FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "NewUserGuide_Click_Step1");
    }

    /**
     * Makes the video available and opens it if the user already waits on step 3. An existing file
     * only sets the flag; otherwise the download callbacks set videoDownloaded or
     * videoDownloadFailed, and a later tap on step 2 acts on that outcome.
     */
    private void ensureVideoDownloaded()
    {
        final File file = new File(CacheDirectory.getDownloadPath(
                CacheDirectory.getRootPath(this)), "NoviceTeachingVideo.mp4");
        if (file.exists()) {
            videoDownloaded = true;
            dismissProgress();
            if (currentStep == 3) {
                dismissProgress();
                Intent intent = new Intent(this, TeachingVideoActivity.class);
                startActivityForResult(intent, requestCodeVideo);
                binding.step2.setVisibility(View.GONE);
            }
        } else {
            FileDownloadTask task = new FileDownloadTask();
            task.setResumable(false);
            task.addTask(WebsiteFacade.getInstance().getUrl(2)
                    + "/MobileApp/NoviceTeachingVideo.mp4", file);
            task.start(new FileDownloadTask.FileDownloadListener()
            {
                @Override
                public void onProgress(int index, int size, long downloadSize, long totalSize)
                {
                    // Index reaching size is treated as completion; the work is posted through
                    // skipBtn so it runs on the main thread, where flags and views are touched.
                    if (index == size) {
                        binding.skipBtn.post(() -> showVideo());
                    }
                }

                @Override
                public void onError(Exception e)
                {
                    Logger.report("TeachVideoDownloadError", "error_message: " + e.toString());
                    // Deleting the partial file lets a later launch retry instead of finding an
                    // incomplete video. The toast appears only if the user is waiting on step 3;
                    // otherwise the step 2 tap reports the failure.
                    file.delete();
                    dismissProgress();
                    videoDownloadFailed = true;
                    if (currentStep == 3) {
                        binding.skipBtn.post(() -> showDownloadError());
                    }
                }

                private void showVideo()
                {
                    videoDownloaded = true;
                    dismissProgress();
                    if (currentStep == 3) {
                        Intent intent = new Intent(TeachingActivity.this, TeachingVideoActivity.class);
                        startActivityForResult(intent, requestCodeVideo);
                        binding.step2.setVisibility(View.GONE);
                    }
                }

                private void showDownloadError()
                {
                    Toast.makeText(TeachingActivity.this, getString(R.string.teaching_download_video_error),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Records the completion analytics, then opens NewMainActivity and closes this screen.
     * REORDER_TO_FRONT with SINGLE_TOP brings an existing lobby instance forward instead of
     * stacking a new one. An entryType of 4 selects the GAME tab by its ordinal, and a
     * questionnaire deep link has its key name and value forwarded under PreloadActivity's extra
     * keys.
     */
    private void finishGuideAndEnterLobby()
    {
        FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "NewUserGuide_Click_Step5");
        FirebaseAnalyticsHelper.logEventWithValue(getPageTag(), "novice_guide_step", "done");
        FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "newuser");
        AppsFlyerHelper.logEventParam(this, "marketing_novice_guide",
                "finish_guide", "success");
        AppsFlyerHelper.logTutorialCompletion(this);
        FirebaseAnalyticsHelper.logEvent("\u9996\u6b21\u767b\u5165",
                "NoviceTeaching_Complete_Into_Lobby");
        FirebaseAnalyticsHelper.logEvent(
                "\u9032\u5165\u5927\u5ef3", "NewMainActivity");
        AppsFlyerHelper.logCpa(this, "lobby");
        Intent intent = new Intent(TeachingActivity.this, NewMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (ModelHelper.getInt(GlobalModel.UserKeys.entryType) == 4) {
            intent.putExtra("page_index", NewMainActivity.Tab.GAME.ordinal());
        }
        OneLinkHelper oneLinkHelper = OneLinkHelper.INSTANCE;
        if (oneLinkHelper.matchesKeyName("questionnaire")) {
            intent.putExtra(PreloadActivity.EXTRA_KEY_NAME, oneLinkHelper.getKeyName());
            intent.putExtra(PreloadActivity.EXTRA_KEY_VALUE, oneLinkHelper.getKeyValue());
        }
        startActivity(intent);
        TeachingActivity.this.finish();
    }

    /**
     * Both branches do the same: whether the video finished or was skipped, the skip UI is hidden,
     * the final image is shown, and the earlier steps are detached.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestCodeVideo) {
            if (resultCode == RESULT_OK) {
                binding.skipBtn.clearAnimation();
                binding.skipBtn.setVisibility(View.GONE);
                binding.mask.setVisibility(View.GONE);
                binding.skipDialog.setVisibility(View.GONE);
                binding.step13.setVisibility(View.VISIBLE);
                binding.step1.setOnClickListener(null);
                binding.step2.setOnClickListener(null);
                currentStep = 13;
            } else {
                binding.skipBtn.clearAnimation();
                binding.skipBtn.setVisibility(View.GONE);
                binding.mask.setVisibility(View.GONE);
                binding.skipDialog.setVisibility(View.GONE);
                binding.step13.setVisibility(View.VISIBLE);
                binding.step1.setOnClickListener(null);
                binding.step2.setOnClickListener(null);
                currentStep = 13;
            }
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_teaching;
    }

    /**
     * Back is ignored, so the guide can only be left through its own steps.
     */
    @Override
    public void onBackPressed()
    {
    }

    /**
     * Order matters: setupStepViews must attach listeners before performClick can reach the skip
     * case, and currentStep is set to 1 before the questionnaire skip lowers it to 0. The download
     * starts last, so its already-exists path sees the final step value.
     */
    @Override
    protected void onAfterCreate()
    {
        super.onAfterCreate();
        // The binding is inflated here and set as the content view; every view access in this
        // class goes through it, so nothing may use binding before this line.
        binding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.activity_teaching, null, false);
        setContentView(binding.getRoot());

        FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "NewUserGuide_Event_LoadingSuccess");
        FirebaseAnalyticsHelper.logEvent("\u958b\u59cb\u6559\u5b78",
                "NoviceTeaching_Start");
        showToastDelayed("guide_newuser_page", true);
        isVipUser = ModelHelper.getBoolean(GlobalModel.UserKeys.isVip);
        ConnectivityManager2.registerObserver();
        XmppManager.getInstance().connect();
        setupStepViews();
        currentStep = 1;
        if (OneLinkHelper.INSTANCE.matchesKeyName("questionnaire")) {
            binding.skipBtn.performClick();
        }
        ensureVideoDownloaded();
    }

    /**
     * Handles the first bonus claim. On code 301 the 65536 value is subtracted from BONUS_FLAGS,
     * e.g. 196608 becomes 131072, and a Facebook tutorial-completion event is logged when
     * LOGIN_TYPE is 2. VIP users then claim the second bonus; everyone else, and every other code
     * or error, goes to the lobby.
     */
    private final BonusPointRequest.BonusPointListener firstBonusCallback
            = new BonusPointRequest.BonusPointListener()
    {
        @Override
        public void onSuccess(BalanceResponse.BalanceResult result)
        {
            if (result.code == 301) {
                // the teaching bonus has been granted, clear its pending flag
                ModelHelper.setLong(GlobalModel.MemberFields.BONUS_FLAGS, ModelHelper.getLong(GlobalModel.MemberFields.BONUS_FLAGS) - 65536);
                if (ModelHelper.getInt(GlobalModel.MemberFields.LOGIN_TYPE) == 2) {
                    AppEventsLogger.newLogger(TeachingActivity.this).logEvent("fb_mobile_tutorial_completion");
                }
                if (isVipUser) {
                    BonusPointRequest secondRequest
                            = new BonusPointRequest(secondBonusCallback);
                    secondRequest.setParameter(131072L);
                    secondRequest.send();
                } else {
                    TeachingActivity.this.finishGuideAndEnterLobby();
                }
            } else {
                TeachingActivity.this.finishGuideAndEnterLobby();
            }
        }

        @Override
        public void onError(String message)
        {
            Logger.error("get event bonus point response Error:\n" + message);
            TeachingActivity.this.finishGuideAndEnterLobby();
        }
    };

    /**
     * Second claim, sent only for VIP users after a 301 on the first. A 301 subtracts 131072,
     * taking 131072 to 0 in the example above; the lobby is entered regardless of outcome.
     */
    private final BonusPointRequest.BonusPointListener secondBonusCallback
            = new BonusPointRequest.BonusPointListener()
    {
        @Override
        public void onSuccess(BalanceResponse.BalanceResult result)
        {
            if (result.code == 301) {
                ModelHelper.setLong(GlobalModel.MemberFields.BONUS_FLAGS, ModelHelper.getLong(GlobalModel.MemberFields.BONUS_FLAGS) - 131072);
            }
            TeachingActivity.this.finishGuideAndEnterLobby();
        }

        @Override
        public void onError(String message)
        {
            Logger.error("get event bonus point response Error:\n" + message);
            TeachingActivity.this.finishGuideAndEnterLobby();
        }
    };

    @Override
    protected String getPageTag()
    {
        return getClass().getName();
    }

    @Override
    protected void onCleanup()
    {
    }
}
