/*
 * Runs one process-wide countdown whose length comes from RemoteConfig and calls a listener when
 * it ends. startTimeout cancels any running countdown first, so at most one timer and listener are
 * active; cancel stops the countdown and drops the listener.
 */
package sgt.o8app.main;

import android.os.CountDownTimer;

public class GameTimeoutTimer {

    private static GameTimeoutTimer instance;
    private CountDownTimer countDownTimer = null;
    private TimeoutListener listener = null;

    public static synchronized GameTimeoutTimer getInstance() {
        if (instance == null) {
            instance = new GameTimeoutTimer();
        }
        return instance;
    }

    public void cancel() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (listener != null) {
            listener = null;
        }
    }

    public void startTimeout(final TimeoutListener listener) {
        cancel();
        this.listener = listener;

        final int timeout = RemoteConfig.getGameTimeout();

        // The config value is in seconds; 30 gives a 30000 ms countdown whose one-second ticks do
        // nothing.
        countDownTimer = new CountDownTimer(timeout * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Reads the field, not the parameter; cancel clears the field but also cancels the
                // timer, so onFinish does not run for a cancelled countdown.
                GameTimeoutTimer.this.listener.onTimeout();
            }
        };
        countDownTimer.start();
    }


    public interface TimeoutListener {
        void onTimeout();
    }
}
