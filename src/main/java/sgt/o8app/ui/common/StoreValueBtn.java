/*
 * Store button view that plays a Lottie animation and shows a countdown to the end of a
 * limited-time event. requestEventList sends a request; on success the callback parses each item's
 * EndDate and estimates server time from the device clock and a stored offset. It sets remaining
 * and starts ticking for the first item that hasn't ended, otherwise it hides the timer.
 * tickRunnable runs on the main looper, subtracting one second per tick from both counters and
 * redrawing the text. When remaining reaches zero it asks for the list again instead of hiding the
 * timer.
 */
package sgt.o8app.ui.common;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.Logger;
import com.airbnb.lottie.LottieAnimationView;
import com.sgt.apk.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sgt.utils.website.gson.GetLimEventListAndCheck;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.GetLimEventListAndCheckRequest;

public class StoreValueBtn extends RelativeLayout {
    //邏輯宣告
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Drives the countdown: clamped at 0 by setEndTime, and the tick stops once it is no longer
     * positive.
     */
    private long remaining; // 剩餘時間（毫秒）
    private long endTime;  // 結束時間（毫秒 timestamp）
    /**
     * Starts equal to remaining but is what the text shows. Ticks clamp it at 0 and stopCountdown
     * resets it.
     */
    private long displayRemaining; // 剩餘時間（毫秒）

    //控制項宣告
    private RelativeLayout timerContainer = null;
    private TextView timerText = null;
    private LottieAnimationView animationView = null;

    public StoreValueBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.new_store_value, this);

        timerText = (TextView) findViewById(R.id.new_store_value_tv_timer);
        timerContainer = (RelativeLayout) findViewById(R.id.new_store_value_tv_rl);
        animationView = (LottieAnimationView) findViewById(R.id.btn_new_store);

        // The animation is not started on API 24 or 25.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1 && Build.VERSION.SDK_INT != Build.VERSION_CODES.N) {
            animationView.playAnimation();
        }
    }

    GetLimEventListAndCheckRequest.GetLimEventListAndCheckListener requestCallback = new GetLimEventListAndCheckRequest.GetLimEventListAndCheckListener() {
        @Override
        public void onSuccess(int recordCount, List<GetLimEventListAndCheck.ResponseData.LimGiftPackList> limGiftPackList) {
            // The countdown is considered only when exactly one record comes back with a non-empty
            // list; anything else hides the timer.
            if (recordCount == 1 && limGiftPackList.size() > 0) {
                long endDate = 0;
                for (GetLimEventListAndCheck.ResponseData.LimGiftPackList li : limGiftPackList) {
                    // EndDate is parsed as "yyyy/MM/dd HH:mm:ss" in the device's default time
                    // zone. On a parse failure endDate keeps its previous value, 0 for the first
                    // item, and remaining is clamped to 0.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN);
                    Date date = null;
                    try {
                        date = sdf.parse(li.EndDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (date != null) {
                        endDate = date.getTime();
                    }

                    // The stored offset is subtracted from the device clock in milliseconds: a
                    // device time of 1,000,000 with offset 5,000 gives an estimated server time of
                    // 995,000.
                    long longtime = Long.parseLong(ModelHelper.getString(GlobalModel.Website.SERVER_TIME_OFFSET));

                    Date utcDate = new Date();
                    long utcTime = utcDate.getTime();
                    long lTimeDiff = utcTime - longtime;

                    setEndTime(lTimeDiff, endDate);

                    // The first item that hasn't ended wins, and the loop stops there.
                    if (remaining > 0) {
                        startCountdown();
                        break;
                    }
                }

                // No item had time left, so the timer is hidden.
                if (remaining <= 0) {
                    stopCountdown();
                }
            } else {
                stopCountdown();
            }
        }

        @Override
        public void onError(String message) {
            // On a request error the timer keeps whatever state it was in.
            Logger.warn("GetLimEventListAndCheckRequest.onError:: \n", message);
        }
    };

    public void requestEventList(){
        GetLimEventListAndCheckRequest request = new GetLimEventListAndCheckRequest(requestCallback);
        request.send();
    }

    // 倒數邏輯
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick subtracts exactly 1000 ms, whatever the real delay was.
            remaining -= 1000;
            displayRemaining -= 1000;

            // Ticks reschedule themselves until remaining runs out; the final tick re-requests the
            // event list, so the server answer decides whether the timer hides or restarts.
            if (remaining > 0) {
                if (displayRemaining < 0) {
                    displayRemaining = 0;
                }

                updateTimerText();
                handler.postDelayed(this, 1000);
            } else {
                // 倒數結束
                requestEventList();
            }
        }
    };

    /**
     * With start 995,000 and end 1,060,000, both counters become 65,000 ms and the text shows
     * "00:01:05"; an end in the past sets remaining to 0.
     */
    public void setEndTime(long start, long end) {
        this.endTime = end;
        this.remaining = end - start;
        this.displayRemaining = end - start;

        if (remaining < 0) {
            remaining = 0;
        }
    }

    public void updateTimerText() {
        // Hours aren't wrapped: 3,725,000 ms is 3725 s, shown as "01:02:05", and 100 hours or more
        // show three hour digits.
        int totalSeconds = (int) (displayRemaining / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        String timeFormatted = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        timerText.setText(timeFormatted);
    }

    public void startCountdown() {
        // Removing the pending tick first keeps a single tick chain when the countdown is
        // restarted.
        handler.removeCallbacks(tickRunnable); // 防止重複觸發
        updateTimerText();
        showTimer();
        handler.postDelayed(tickRunnable, 1000);
    }

    public void stopCountdown() {
        handler.removeCallbacks(tickRunnable);
        hideTimer();
        // Only the shown value is reset; remaining keeps its value until the next setEndTime.
        displayRemaining = 0;
    }

    public void hideTimer() {
        timerContainer.setVisibility(GONE);
    }

    public void showTimer() {
        timerContainer.setVisibility(VISIBLE);
    }
}
