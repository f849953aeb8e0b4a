/*
 * Plays the downloaded teaching video full screen and tells the caller whether it ran to the end.
 * Natural completion finishes with RESULT_OK. Confirming the skip dialog finishes with
 * RESULT_CANCELED and logs a skip event. savedPosition is shared by the skip, cancel and lifecycle
 * handlers, so playback continues where it stopped.
 */
package sgt.o8app.ui.teach;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.sgt.apk.R;

import java.util.HashMap;
import java.util.Map;

import app.cachedir.CacheDirectory;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.ui.MainActivityBase;
import sgt.o8app.ui.common.CustomButton;

public class TeachingVideoActivity extends MainActivityBase
{
    private VideoView videoView = null;
    private CustomButton skipButton = null;
    private ConstraintLayout skipDialog = null;
    private ImageView enterButton = null;
    private ImageView cancelButton = null;
    private View maskView = null;
    /**
     * Playback position in milliseconds, captured on skip and on pause and used to seek back on
     * cancel or resume.
     */
    private int savedPosition = 0;

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_teaching_video;
    }

    @Override
    public void onBackPressed()
    {
    }

    @Override
    protected void onAfterCreate()
    {
        initViews();
    }

    private void initViews()
    {
        videoView = findViewById(R.id.teachingVideo_vv_view);
        skipButton = findViewById(R.id.teachingVideo_btn_skip);
        maskView = findViewById(R.id.mask);
        skipDialog = findViewById(R.id.skipDialog);
        enterButton = findViewById(R.id.ivEnterBtn);
        cancelButton = findViewById(R.id.ivCancelBtn);
        final Animation zoomInAnim
                = AnimationUtils.loadAnimation(this, R.anim.skip_btn_anim_zoom_in);
        skipButton.startAnimation(zoomInAnim);

        skipButton.setOnClickListener((View view) -> onSkipClicked(view));
        enterButton.setOnClickListener((View view) -> onEnterClicked(view));
        cancelButton.setOnClickListener((View view) -> onCancelClicked(zoomInAnim, view));
        // A MediaController is attached but hidden, so the user sees no playback controls.
        MediaController controller = new MediaController(this);
        videoView.setMediaController(controller);
        controller.setVisibility(View.GONE);
        // Points at the same cache path the download writes to; TeachingActivity opens this screen
        // only after that file is known to exist.
        videoView.setVideoURI(Uri.parse("file://" + CacheDirectory.getDownloadPath(
                CacheDirectory.getRootPath(this)) + "/NoviceTeachingVideo.mp4"));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                setResult(Activity.RESULT_OK);
                finish();
                FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "NewUserGuide_Click_Step4");
            }
        });
        videoView.requestFocus();
        videoView.start();
        FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "NewUserGuide_Click_Step3");
    }

    private void onSkipClicked(View view)
    {
        skipButton.clearAnimation();
        skipButton.setVisibility(View.GONE);
        maskView.setVisibility(View.VISIBLE);
        skipDialog.setVisibility(View.VISIBLE);
        savedPosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    /**
     * The skip event is logged under TeachingActivity's class name, so skips from both screens
     * share one tag. Value is "3" and Timer is whole seconds: a saved position of 12500 ms gives
     * "12".
     */
    private void onEnterClicked(View view)
    {
        setResult(Activity.RESULT_CANCELED);
        finish();
        Map<String, String> payload = new HashMap<>();
        payload.put("Value", "3");
        payload.put("Timer", Integer.toString(savedPosition / 1000));
        FirebaseAnalyticsHelper.logEventWithParams(TeachingActivity.class.getName(),
                "NewUserGuide_Click_Skip", payload);
    }

    /**
     * Dismissing the dialog restores the skip button with the same animation instance and resumes
     * from the position captured when skip was tapped.
     */
    private void onCancelClicked(Animation zoomInAnim, View view)
    {
        maskView.setVisibility(View.GONE);
        skipDialog.setVisibility(View.GONE);
        skipButton.setVisibility(View.VISIBLE);
        skipButton.startAnimation(zoomInAnim);
        videoView.seekTo(savedPosition);
        videoView.start();
    }

    /**
     * Saving the position before pausing lets onResumed continue from the same point.
     */
    @Override
    protected void onPaused()
    {
        savedPosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    @Override
    protected void onResumed()
    {
        // keep the video paused while the skip dialog is open
        if (skipDialog.getVisibility() != View.VISIBLE) {
            videoView.seekTo(savedPosition);
            videoView.start();
        }
    }

    @Override
    protected String getPageTag()
    {
        return getClass().getName();
    }

    @Override
    protected void onCleanup()
    {
        super.onCleanup();
    }
}
