/*
 * Shows a sliding banner with an mm:ss countdown to a maintenance end time, added over the current
 * Activity's content. initTimes sets the end and the starting time, setMaintainType picks the
 * message, and refreshCountdown draws the current value and starts a one-second tick on a
 * main-thread Handler. Each tick subtracts a second from two counters. remainingTime decides when
 * the banner shows (at or below five minutes) and when the countdown ends, while displayTime is
 * what is drawn and can be resynced from server time by updateTime. When remainingTime drops below
 * zero, onCountdownEnd stops the tick and plays the hide animation, whose end removes the views
 * and notifies the listener.
 */
package sgt.o8app.ui.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sgt.apk.R;

import app.util.ScreenScale;

import java.util.Locale;

public class MaintenanceCountdown {
    private final Context context;
    private RelativeLayout rootLayout = null;
    private RelativeLayout swipeLayout = null;
    private View contentView = null;
    private LinearLayout bgLayout = null;
    private RelativeLayout.LayoutParams layoutParams = null;
    private TextView messageView = null;
    private LabelAtlasText countdownText = null;
    private Animation showAnimation = null;
    private Animation hideAnimation = null;
    private Handler handler = null;
    /**
     * Milliseconds drawn on screen; updateTime can move this without touching remainingTime.
     */
    private long displayTime;
    private long endTime;
    /**
     * Milliseconds left on the local tick; it alone decides showing, hiding and the end of the
     * countdown.
     */
    private long remainingTime;
    /**
     * Holds the value passed to setMaintainType and is set back to 2 when the countdown ends.
     */
    private int maintainType = 2;
    private boolean systemMaintain = false;
    private boolean shown = false;
    /**
     * Set once the countdown has ended, so onCountdownEnd runs once and the hide animation's end
     * notifies the listener.
     */
    private boolean closed = false;
    private CountdownListener listener;
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation arg0) {
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            // This runs after every hide animation, including the one started when remainingTime
            // rises above five minutes. The views are removed each time; onCountdownFinished fires
            // only once the countdown has ended.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hide();
                    if (closed && listener != null) {
                        listener.onCountdownFinished();
                    }
                }
            });
        }
    };

    public MaintenanceCountdown(Context context, int offsetMode) {
        this.context = context;
        // A Handler on the main looper makes ticks and view changes run on the UI thread, whatever
        // thread built this object.
        this.handler = new Handler(context.getMainLooper());
        this.handler.removeCallbacks(this.tickRunnable);
        // The root layout fills the whole Activity window, and show and hide add and remove the
        // banner inside it. The context must be an Activity for the cast below.
        this.rootLayout = new RelativeLayout(context);
        ((Activity) context).addContentView(this.rootLayout,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        this.contentView = View.inflate(context, R.layout.maintain_swipe_layout,
                null);
        this.swipeLayout = (RelativeLayout) this.contentView
                .findViewById(R.id.maintainSwipeLayout_parent);
        this.bgLayout = (LinearLayout) this.contentView
                .findViewById(R.id.maintainSwipeLayout_rl_bg);
        this.messageView = (TextView) this.contentView
                .findViewById(R.id.maintainSwipeLayout_tv_text);
        this.countdownText = (LabelAtlasText) this.contentView
                .findViewById(R.id.maintainSwipeLayout_lat_countDownTime);
        ViewScaler.scaleViewHierarchy(this.contentView, ScreenScale.getScale());
        RelativeLayout.MarginLayoutParams swipeLayoutParams = (RelativeLayout.MarginLayoutParams) this.swipeLayout
                .getLayoutParams();
        // Pushes the banner down by the screen's top inset on top of its own layout margin.
        swipeLayoutParams.topMargin = (swipeLayoutParams.topMargin + ScreenScale
                .getTopInset());
        this.swipeLayout.setLayoutParams(swipeLayoutParams);
        // Gives the digit-image text an initial 00:00, so it has content before the first refresh.
        this.countdownText.setAtlas(
                "00:00",
                R.drawable.maintenance_time_number,
                (int) context.getResources().getDimension(
                        R.dimen.maintain_number_width),
                (int) context.getResources().getDimension(
                        R.dimen.maintain_number_height), '0');
        this.layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Only offset mode 1 moves the banner down, by a 50dp dimension times the screen scale;
        // any other mode leaves a top margin of 0.
        switch (offsetMode) {

            case 1:
                double dimension = context.getResources().getDimension(R.dimen.common_50dp_height);
                double scale = ScreenScale.getScale();
                this.layoutParams.topMargin = (int) (dimension * scale);

        }
        this.bgLayout.setOnClickListener(this.clickListener);


        // The hide animation carries the listener that removes the views, so every hide finishes
        // through it.
        this.showAnimation = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
        this.hideAnimation = AnimationUtils.loadAnimation(context, R.anim.push_left_out);
        this.hideAnimation.setAnimationListener(this.animationListener);
    }

    public void hide() {
        this.shown = false;
        this.rootLayout.removeAllViews();
    }

    public void initTimes(long currentTime, long endTime) {
        this.endTime = endTime;
        this.closed = false;
        // Example: a current time of 1,000,000 and an end of 1,240,000 give 240,000 ms for both
        // counters. An end already past leaves displayTime negative while remainingTime is clamped
        // to 0.
        this.remainingTime = (this.displayTime = endTime - currentTime);
        if (this.displayTime < 0L) {
            this.remainingTime = 0L;
        }
    }

    public void setMaintainType(int maintenanceType) {
        this.maintainType = maintenanceType;
        this.bgLayout.setBackgroundResource(R.drawable.maintenance_time_bg);
        this.countdownText.setVisibility(View.VISIBLE);
        // Type 0 sets the system message. Type 1 sets the game message and falls into default, so
        // it and every other type leave systemMaintain false; types other than 0 and 1 keep the
        // existing message text.
        switch (maintenanceType) {
            case 0:
                this.messageView.setText(R.string.maintain_box_system_maintain);
                this.systemMaintain = true;
                break;
            case 1:
                this.messageView.setText(R.string.maintain_box_game_maintain);

            default:
                this.systemMaintain = false;

        }
    }

    public void updateTime(long serverUtcTime) {
        // Only the drawn time is resynced; remainingTime, and so when the banner shows or the
        // countdown ends, keeps counting locally.
        long tmpDisplayTime = this.endTime - serverUtcTime;
        if (this.displayTime != tmpDisplayTime) {
            this.displayTime = tmpDisplayTime;
        }
    }

    public void show() {
        // The shown flag stops contentView from being added to rootLayout twice.
        if (!this.shown) {
            this.rootLayout.addView(this.contentView, this.layoutParams);
            this.rootLayout.startAnimation(this.showAnimation);
            this.shown = true;
        }
    }

    public void refreshCountdown() {
        // Removing any pending tick first means repeated refresh calls never run two tick chains
        // at once.
        this.handler.removeCallbacks(this.tickRunnable);
        // Example: 125,000 ms gives minute 2 and second 5, drawn as 02:05. Minutes wrap at 60, so
        // 3,700,000 ms shows 01:40.
        long timeMilis = Math.max(0L, this.displayTime);
        int second = (int) (timeMilis / 1000L % 60L);
        int minute = (int) (timeMilis / 1000L / 60L % 60L);
        String timeText = String.format(Locale.getDefault(), "%02d:%02d", new Object[]{minute, second});
        this.countdownText.setText(timeText);
        // The banner appears at once only when 300,000 ms (five minutes) or less remain; otherwise
        // a later tick shows it.
        if (this.remainingTime <= 300000L) {
            show();
        }
        this.handler.postDelayed(this.tickRunnable, 1000L);
    }

    // Ticks once a second; the banner is shown only during the last five minutes.
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Both counters fall by the same second, so any gap that updateTime opened between
            // them is kept.
            MaintenanceCountdown.this.remainingTime = (MaintenanceCountdown.this.remainingTime - 1000L);
            MaintenanceCountdown.this.displayTime = (MaintenanceCountdown.this.displayTime - 1000L);
            // A tick that leaves remainingTime at exactly 0 still draws and schedules one more
            // tick. That next tick takes it negative and ends the countdown, which posts no
            // further tick.
            if (MaintenanceCountdown.this.remainingTime >= 0L) {
                if (MaintenanceCountdown.this.displayTime < 0L) {
                    MaintenanceCountdown.this.displayTime = 0L;
                }
                int second = (int) (MaintenanceCountdown.this.displayTime / 1000L % 60L);
                int minute = (int) (MaintenanceCountdown.this.displayTime / 1000L / 60L % 60L);
                String timeText = String.format(
                        Locale.getDefault(), "%02d:%02d", new Object[]{minute, second});

                MaintenanceCountdown.this.countdownText.setText(timeText);
                MaintenanceCountdown.this.handler.postDelayed(MaintenanceCountdown.this.tickRunnable, 1000L);
            } else {
                MaintenanceCountdown.this.onCountdownEnd();
            }
            // After every tick, a banner that is showing with more than five minutes left starts
            // hiding. A hidden one is shown once remainingTime is above 0 and at most 300,000 ms.
            if ((MaintenanceCountdown.this.remainingTime > 300000L) && (MaintenanceCountdown.this.shown)) {
                MaintenanceCountdown.this.startHideAnimation();
            } else if ((MaintenanceCountdown.this.remainingTime > 0L) && (MaintenanceCountdown.this.remainingTime <= 300000L)
                    && (!MaintenanceCountdown.this.shown)) {
                MaintenanceCountdown.this.show();
            }
        }
    };

    public void onCountdownEnd() {
        // closed is reset by initTimes, so the end runs once per countdown.
        if (!this.closed) {
            this.closed = true;
            this.handler.removeCallbacks(this.tickRunnable);
            startHideAnimation();
            // getMaintainType reads 2 after the end, the same as the field's starting value.
            this.maintainType = 2;
            this.displayTime = 0L;
        }
    }
    public void setAuxListener(CountdownMarker marker) {


    }





    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    public int getMaintainType() {
        return this.maintainType;
    }

    public void startHideAnimation() {

        // The views are removed only when this animation ends, through animationListener, so the
        // banner stays attached until then.
        this.rootLayout.startAnimation(this.hideAnimation);
    }

    public boolean isSystemMaintain() {
        return this.systemMaintain;
    }

    public void setListener(CountdownListener countdownListener) {
        this.listener = countdownListener;
    }

    public interface CountdownListener {
        public void onCountdownFinished();
    }

    public interface CountdownMarker {

    }

}
