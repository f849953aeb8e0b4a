/*
 * Shows a reward notification that slides into a full-screen overlay on the hosting activity,
 * stays about five seconds, then slides out and lets the next queued notification run. The
 * constructor adds an empty overlay container to the activity and prepares the content view and
 * animations. setContent fills in the picture and the HTML message, and start shows the content
 * and runs a one-second countdown on a main-thread handler. When the countdown ends or the close
 * button is tapped, finishCountdown plays the exit animation, whose end removes the content, and
 * five seconds after the exit begins NotificationQueue.advance is called. Showing and clicks are
 * logged with the page name as the value.
 */
package sgt.o8app.ui.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.ScreenScale;

import com.sgt.apk.R;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.ImageLoader;
import sgt.o8app.main.NotificationQueue;

public class RewardToast {
    private final Context context;
    /**
     * Set by setContent and used as the value of each analytics event; it is null until then.
     */
    String pageName;

    private RelativeLayout container = null;
    private View contentView = null;
    private RelativeLayout.LayoutParams contentParams = null;

    private RelativeLayout rewardLayout = null;
    private ImageView rewardPic = null;
    private TextView messageText = null;
    private ImageButton closeButton = null;

    private Animation enterAnimation = null;
    private Animation exitAnimation = null;

    private Handler handler = null;

    /**
     * Keeps contentView from being added to the container twice, since a view can have only one
     * parent.
     */
    private boolean shown = false;

    /**
     * Milliseconds left in the countdown: start sets it to 5000 and each tick subtracts 1000.
     */
    private long remainingMillis;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(closeButton)) {
                FirebaseAnalyticsHelper.logEventWithValue(getClass().getName(), "toast_notification_close_success", pageName);
                finishCountdown();
            } else if (v.equals(rewardLayout)) {
                // A tap on the body is only logged and does not hide the toast.
                FirebaseAnalyticsHelper.logEventWithValue(getClass().getName(), "toast_notification_click_success", pageName);
            }
        }
    };

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Removal is posted as a separate message, so it runs after the animation callback has
            // returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideToast();
                }
            });

        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Trace: start posts the first tick after 100 ms with 5000 left. Ticks leave 4000,
            // 3000, 2000, 1000 and 0, each rescheduled a second later, and the tick that reaches
            // -1000 finishes, about 5.1 seconds after start.
            remainingMillis -= 1000L;
            if (remainingMillis >= 0) {
                handler.postDelayed(countdownTask, 1000);
            } else {
                finishCountdown();
            }

        }
    };

    private Runnable autoHideTask = new Runnable() {
        @Override
        public void run() {
            // Removing itself clears any other pending copy from the handler, so overlapping
            // schedules advance the queue only once.
            handler.removeCallbacks(autoHideTask);
            NotificationQueue.advance();
        }
    };


    public RewardToast(Context context, int containerId) {
        this.context = context;
        handler = new Handler(context.getMainLooper());
        handler.removeCallbacks(countdownTask);

        container = new RelativeLayout(context);
        ((Activity) context).addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView = View.inflate(context, R.layout.op_notify_swipe_layout, null);

        rewardLayout = (RelativeLayout) contentView.findViewById(R.id.op_notify_ll_layout);
        rewardPic = (ImageView) contentView.findViewById(R.id.op_notify_iv_reward_pic);
        messageText = (TextView) contentView.findViewById(R.id.op_notify_tv_text);

        closeButton = (ImageButton) contentView.findViewById(R.id.op_notify_btn_close);
        closeButton.setOnClickListener(clickListener);

        rewardLayout.setOnClickListener(clickListener);

        contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        enterAnimation = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
        exitAnimation = AnimationUtils.loadAnimation(context, R.anim.push_left_out);
        // Only the exit animation has a listener, so hiding follows the slide-out and never the
        // slide-in.
        exitAnimation.setAnimationListener(animationListener);
    }

    private void scheduleAutoHide() {
        container.startAnimation(exitAnimation);
        // The queue advances five seconds after the exit animation starts, however long that
        // animation takes to end.
        handler.postDelayed(autoHideTask, 5000);
    }

    private void showToast() {
        if (!shown) {
            // The container fills the activity, while the content is added at wrap-content size in
            // the RelativeLayout's default top-left position.
            container.addView(contentView, contentParams);
            container.startAnimation(enterAnimation);
            shown = true;
            FirebaseAnalyticsHelper.logEventWithValue(getClass().getName(), "toast_notification_success", pageName);
        }
    }

    private void finishCountdown() {
        // Dropping the pending tick keeps a close tap during the countdown from triggering a
        // second exit later.
        handler.removeCallbacks(countdownTask);
        scheduleAutoHide();
    }

    public void hideToast() {
        // Resetting shown lets a later start add the content again.
        shown = false;
        container.removeAllViews();
    }

    public void setContent(String pageName, String content) {
        this.pageName = pageName;
        // The picture is loaded with pageName as its source, at each dimension resource times the
        // screen scale.
        ImageLoader.loadImage(pageName, rewardPic,
                (int) (context.getResources().getDimension(R.dimen.op_notify_reward_pic_width) * ScreenScale.getScale()),
                (int) (context.getResources().getDimension(R.dimen.op_notify_reward_pic_height) * ScreenScale.getScale()),
                0, 0, R.drawable.op_reward_default_item, R.drawable.op_reward_default_item);
        // The content is parsed as HTML, so tags in it render as formatting rather than appearing
        // as text.
        messageText.setText(Html.fromHtml(content));
    }

    public void start() {
        // Clearing first makes a repeated start restart the countdown at 5000 instead of running
        // two countdowns; showToast skips the add if the content is already shown.
        handler.removeCallbacks(countdownTask);
        showToast();
        remainingMillis = 5000;
        handler.postDelayed(countdownTask, 100);
    }
}
