/*
 * Shows the fortune-money purchase item, reading image, tag, title, badge, active state and
 * remaining time from the FortuneState singleton during construction. A CountDownTimer renders the
 * remaining time as hh:mm:ss once per second. It is started on construction, cancelled and dropped
 * on detach from the window, and created again on attach whenever no timer is held, so a
 * reattached view recounts from fresh state. The remaining time is corrected by the time elapsed
 * since a website timestamp.
 */
package sgt.o8app.customUI;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;

import app.ui.binding.FortuneBindingBase;

import com.sgt.apk.R;

import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

import sgt.o8app.main.FortuneState;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

public class FortuneMoneyView extends ConstraintLayout {

    /**
     * Null whenever no countdown runs: after a detach, or when the remaining time was 0.
     */
    private CountDownTimer countDownTimer = null;

    private FortuneBindingBase binding;

    public FortuneMoneyView(@NonNull @NotNull Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // initView already started a timer if time remained. This call only restarts after a
        // detach, or tries again when no timer was created.
        if (this.countDownTimer == null) startCountDown();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
        super.onDetachedFromWindow();
    }

    private void bindImage() {

        // Image, tag visibility and click handler are read from the singleton once, at bind time.
        Drawable drawable = this.getResources().getDrawable(FortuneState.getInstance().getImageRes());
        this.binding.fortuneImage.setImageDrawable(drawable);
        this.binding.tagView.setVisibility(FortuneState.getInstance().isTagVisible() ? VISIBLE : GONE);
        this.binding.fortuneImage.setOnClickListener(view -> onImageClick(view));
    }


    private void bindTitle() {
        String t = FortuneState.getInstance().getTitle();
        this.binding.titleText.setText(t);
    }

    public String formatTime(long millis) {
        // Splits millis into units by subtracting each larger unit. Days are computed but not
        // printed: 90,061,000 ms gives day 1, hour 25-24=1, min 1501-1440-60=1 and sec 1, shown as
        // 01:01:01.
        int day = (int) (millis / (24 * 60 * 60 * 1000));
        int hour = (int) (millis / (60 * 60 * 1000) - day * 24);
        int min = (int) ((millis / (60 * 1000)) - day * 24 * 60 - hour * 60);
        int sec = (int) (millis / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);

        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, min, sec);
    }

    public void initView() {
        // Inflates with attachToRoot true, so the layout becomes this view's child and the binding
        // fields are usable by the calls below.
        this.binding = DataBindingUtil.inflate(LayoutInflater.from(this.getContext()), R.layout.purchase_item_fortune_money, this, true);

        updateBadge();
        bindImage();
        bindTitle();
        startCountDown();

        updateStatus();
    }

    public long adjustRemaining(final long remaining) {

        // Stays 0, and is returned as 0, if the timestamp cannot be read or parsed.
        long adjusted = 0;

        try {
            long t = Long.parseLong(ModelHelper.getString(GlobalModel.Website.TIME_STAMP));
            Date d = new Date();
            // Subtracts the time elapsed since the stored timestamp. For example, remaining 60,000
            // with a stamp taken 5,000 ms ago gives 55,000. The result is zero or negative once
            // the stamp is older than the remaining time.
            adjusted = remaining - (d.getTime() - t);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return adjusted;
    }
    public void updateStatus() {
        // Exactly one of the two layouts is shown. The other is INVISIBLE, so it still takes up
        // layout space.
        if (FortuneState.getInstance().isActive()) {
            binding.activeLayout.setVisibility(VISIBLE);
            binding.inactiveLayout.setVisibility(INVISIBLE);
        } else {
            binding.activeLayout.setVisibility(INVISIBLE);
            binding.inactiveLayout.setVisibility(VISIBLE);
        }
    }

    public void startCountDown() {

        this.binding.countDownText.setVisibility(INVISIBLE);
        long remaining = FortuneState.getInstance().getRemainingTime();
        // The label is shown only when the state reports time left.
        this.binding.countDownText.setVisibility(remaining != 0 ? VISIBLE : INVISIBLE);

        if (remaining != 0) {

            // Cancels any running timer so two timers never write to the same label.
            if (this.countDownTimer != null) this.countDownTimer.cancel();

            // Counts from the adjusted value, not the raw remaining time, and ticks every 1000 ms.
            this.countDownTimer = new CountDownTimer(adjustRemaining(remaining), 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    binding.countDownText.setText(formatTime(millisUntilFinished));
                }

                @Override
                public void onFinish() {

                    if (FortuneState.getInstance().shouldNotifyOnFinish()) {
                        // no timer listener is ever kept, so this always fails
                        throw new NullPointerException();
                    }
                }

            };
            this.countDownTimer.start();
        }
    }

    public void updateBadge() {
        int status = FortuneState.getInstance().getBadgeVisibility();
        // The state supplies a View visibility constant, which is passed straight to the badge.
        binding.badgeView.setVisibility(status);
    }

    private void onImageClick(View v) {

    }

    public void setFortuneMoneyListener(FortuneMoneyListener mFortuneMoneyListener) {

    }

    public void setTimerListener(TimerListener mTimerListener) {

    }

    public interface FortuneMoneyListener {
    }

    public interface TimerListener {
    }
}
